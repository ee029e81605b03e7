/*
 * Builds the integer matrix actionJobAssignmentWeight, with one row per parking type plus one per
 * move, and one column per AGV control action type. Parking rows get 100 in each action type's
 * column. For a move row, the value depends first on the action type's ACTION category and only
 * then on the move: Keep gives 3, Cancel gives 1, and any other action gives 2 when the move has a
 * job gkey and 1 otherwise. The result is stored and validated against the shared setting.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class ActionJobAssignmentWeightSimpleInputCalculator extends BasicIntMatrixCalculator implements IAhtSimpleInputCalculator {

    public ActionJobAssignmentWeightSimpleInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull final IAhtModel inModel, @NotNull final IAhtJobStepPlanner inJobStepPlanner, @NotNull final AssertionCollector inAssertionCollector) {
        // Filling data:
        // 1. Matching parking control actions
        // 2. Keep, Cancel and all other control actions for every move

        final int[][] data =
            new int [ inModel.getMoves().size() + inModel.getParkingTypes().size() ] [ inModel.getAgvControlActionTypes().size() ];

        for (int i = 0; i < inModel.getParkingTypes().size(); i++) {
            for (final IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
                data[ i ] [ type.getZeroBasedIndex() ] = 100;
            }
        }

        // Move rows are addressed by the move's getIndex() value, and columns by the action type's
        // zero-based index.
        for (final IAhtMove move : inModel.getMoves()) {
            for (final IAhtControlActionType type : inModel.getAgvControlActionTypes()) {

                // Keep and Cancel are tested before the job gkey, so for those two actions the
                // move's job does not matter; for example, a Keep column is 3 for every move.
                if (type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION) != null &&
                    "Keep".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
                    data[ move.getIndex() ] [ type.getZeroBasedIndex() ] = 3;
                } else if (type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION) != null &&
                    "Cancel".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
                    data[ move.getIndex() ] [ type.getZeroBasedIndex() ] = 1;
                } else if(move.getJobGKey() != null){
                    data[ move.getIndex() ] [ type.getZeroBasedIndex() ] = 2;
                } else{
                    data[ move.getIndex() ] [ type.getZeroBasedIndex() ] = 1;
                }
            }
        }

        setDataAsIntMatrix(data);
        validateData(inAssertionCollector, SETTING);
    }
    private static final BasicInputCalculatorSetting SETTING = //
        new BasicInputCalculatorSetting("actionJobAssignmentWeight", //
            SnapshotCalculatorDataTypeEnum.INT_MATRIX, 3, 2);

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }

}
