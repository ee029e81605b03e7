/*
 * Builds the integer vector actionJobAssignmentBudget, sized for one slot per parking type plus
 * one per move. The first parking-count slots get 100. Each move then writes 3 at its getIndex()
 * position if it carries a job gkey, or 1 if not, and the vector is stored and validated.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class ActionJobAssignmentBudgetSimpleInputCalculator extends BasicIntVectorCalculator implements IAhtSimpleInputCalculator {

    public ActionJobAssignmentBudgetSimpleInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull final IAhtModel inModel, @NotNull final IAhtJobStepPlanner inJobStepPlanner, @NotNull final AssertionCollector inAssertionCollector) {

        // the array stores data for:
        // 1. Matching parking control actions
        // 2. Control action for every available Move

        final int[] data = new int [ inModel.getMoves().size() + inModel.getParkingTypes().size() ];

        for (int i = 0; i < inModel.getParkingTypes().size(); i++) {
            data[i] = 100;
        }

        // The slot is the move's own getIndex() value as the model assigned it. For example, a
        // move with index 4 that has a job gkey sets data[4] = 3, and without one sets data[4] =
        // 1.
        for (final IAhtMove move : inModel.getMoves()) {
            if(move.getJobGKey() != null){
                data[move.getIndex()] = 3;
            } else{
                data[move.getIndex()] = 1; //default
            }
        }

        setDataAsIntVector(data);
        validateData(inAssertionCollector, SETTING);
    }


    /**
     * Shared by the constructor, validateData and getCalculatorSetting.
     */
    private static final BasicInputCalculatorSetting SETTING = //
        new BasicInputCalculatorSetting("actionJobAssignmentBudget", //
            SnapshotCalculatorDataTypeEnum.INT_VECTOR, 3, 2);

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }
}
