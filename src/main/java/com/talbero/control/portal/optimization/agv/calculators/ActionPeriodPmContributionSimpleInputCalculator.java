/*
 * Builds the double matrix action_period_pm_contrib, with one row per AGV control action type and
 * one column per period. For each action type it looks up the type's contribution record by gkey
 * in the model. It then copies the per-period values into that row, in the order the model lists
 * its periods. Rows follow the iteration order of the action types rather than their zero-based
 * index.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionContributionToPMCount;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ActionPeriodPmContributionSimpleInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {
    public ActionPeriodPmContributionSimpleInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull final IAhtModel inModel,
                      @NotNull final IAhtJobStepPlanner inJobStepPlanner,
                      @NotNull final AssertionCollector inAssertionCollector) {
        final int matrixHeight = inModel.getAgvControlActionTypes().size();
        final int matrixWidth = inModel.getPeriods().size();

        final double[][] data = new double[matrixHeight][matrixWidth];

        // i and j are plain counters over the two model collections, so the matrix layout matches
        // whatever order those collections iterate in.
        int i = 0;
        for (final IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
            int j = 0;

            // Every action type needs a contribution record and every period needs a value in its
            // map. A missing record, or a missing value when the Double is unboxed into the array,
            // throws NullPointerException.
            IActionContributionToPMCount actionContributionToPMCount = inModel.getActionContributionToPMCount().getByKey(actionType.getGkey());
            Map<IPeriod, Double> periodContributionMap = actionContributionToPMCount.getPeriodContribution();
            for(final IPeriod period:inModel.getPeriods()) {
                Double contribution = periodContributionMap.get(period);
                data[i][j] = contribution;
                j++;
            }
            i++;
        }

        setDataAsDoubleMatrix(data);
        validateData(inAssertionCollector, SETTING);
    }

    private static final BasicInputCalculatorSetting SETTING = //
            new BasicInputCalculatorSetting("action_period_pm_contrib", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, 5);

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }

}
