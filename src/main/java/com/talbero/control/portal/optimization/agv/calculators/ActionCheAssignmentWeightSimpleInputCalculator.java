/*
 * Builds the integer weight matrix actionCheAssignmentWeight, with one row per deferral type
 * followed by one row per worker, and one column per AGV control action type. Deferral rows get
 * 100 in each action type's column. Each worker row holds 1 for action types whose ORDER category
 * is set and whose move execution order is not SINGLE, and 2 for every other type. The matrix is
 * handed to the base class and then validated against the shared setting.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class ActionCheAssignmentWeightSimpleInputCalculator extends BasicIntMatrixCalculator implements IAhtSimpleInputCalculator {

    public ActionCheAssignmentWeightSimpleInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull final IAhtModel inModel, @NotNull final IAhtJobStepPlanner inJobStepPlanner, @NotNull final AssertionCollector inAssertionCollector) {

        // Filling data:
        // 1. Matching deferral control actions
        // 2. All multi-move control actions
        // 3. All other control actions
        final int[][] data =
            new int [ inModel.getWorkers().size() + inModel.getDeferralTypes().size() ] [ inModel.getAgvControlActionTypes().size() ];

        // Deferral rows come first, at indices 0 to deferral count minus 1, so worker rows must be
        // offset by that count below.
        for (int i = 0; i < inModel.getDeferralTypes().size(); i++) {
            for (final IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
                data[ i ] [type.getZeroBasedIndex()] = 100;

            }
        }

        for (final IAhtWorker worker : inModel.getWorkers()) {
            for (final IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
                // Both checks must hold for the value 1: a type with no ORDER entry falls to 2
                // before its execution order is ever looked at.
                if (type.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER) != null &&
                    !JobExecutionOrderEnum.SINGLE.equals(AhtControlAction.getMoveExecutionOrder(type))
                    ) {
                    // A worker's row follows the deferral rows, at its zero-based index.
                    data[ inModel.getDeferralTypes().size() + worker.getZeroBasedIndex() ] [type.getZeroBasedIndex()] = 1;
                } else {
                    data[ inModel.getDeferralTypes().size() + worker.getZeroBasedIndex() ] [type.getZeroBasedIndex()] = 2;
                }
            }
        }

        setDataAsIntMatrix(data);
        validateData(inAssertionCollector, SETTING);
    }
    /**
     * The setting supplies the name to the constructor and is also passed to validateData, so both
     * see the same name and INT_MATRIX type.
     */
    private static final BasicInputCalculatorSetting SETTING = //
        new BasicInputCalculatorSetting("actionCheAssignmentWeight", //
            SnapshotCalculatorDataTypeEnum.INT_MATRIX, 3, 2);

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }

}
