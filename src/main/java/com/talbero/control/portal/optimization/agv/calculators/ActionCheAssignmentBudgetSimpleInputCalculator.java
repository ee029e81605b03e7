package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

/**
 * Fills one budget per deferral type and one per worker, in a single vector.
 */
public class ActionCheAssignmentBudgetSimpleInputCalculator extends BasicIntVectorCalculator implements IAhtSimpleInputCalculator {

    public ActionCheAssignmentBudgetSimpleInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull final IAhtModel inModel, @NotNull final IAhtJobStepPlanner inJobStepPlanner, @NotNull final AssertionCollector inAssertionCollector) {
        // the array stores data for:
        // 1. Matching deferral control actions
        // 2. Control action for every available worker

        final int[] data = new int [ inModel.getWorkers().size() + inModel.getDeferralTypes().size() ];

        // Deferral slots come first, at indices 0 to deferral count minus one, and each gets a
        // fixed budget of 100.
        for (int i = 0; i < inModel.getDeferralTypes().size(); i++) {
            data[i] = 100;
        }

        for (final IAhtWorker worker : inModel.getWorkers()) {
            // The worker's zero-based index, offset by the deferral count, picks a slot after the
            // deferral slots. A worker with 3 assigned moves gets 2 *
            // (3 + 1) = 8, and one with none gets 2.
            data[inModel.getDeferralTypes().size() + worker.getZeroBasedIndex()] = 2 * (worker.getAssignedMoves().size() + 1);
        }

        setDataAsIntVector(data);
        validateData(inAssertionCollector, SETTING);
    }

    private static final BasicInputCalculatorSetting SETTING = //
        new BasicInputCalculatorSetting("actionCheAssignmentBudget", //
            SnapshotCalculatorDataTypeEnum.INT_VECTOR, 3, 2);

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }
}
