/*
 * Builds the integer matrix action_period_stages, with one row per AGV control action type and one
 * column per period. Each cell holds the index of the drive stage the action is in during that
 * period. Staging data is looked up per action type by gkey; when none exists, an error is logged
 * and that row stays all zeros, the array's default. Rows and columns follow the iteration order
 * of the model's action types and periods.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionStagingThroughPeriods;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ActionPeriodStageSimpleInputCalculator extends BasicIntMatrixCalculator implements IAhtSimpleInputCalculator {
    /**
     * Used only to report action types that have no staging data.
     */
    private static final Logger LOGGER = Logger.getLogger(ActionPeriodStageSimpleInputCalculator.class);

    public ActionPeriodStageSimpleInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull final IAhtModel inModel,
                      @NotNull final IAhtJobStepPlanner inJobStepPlanner,
                      @NotNull final AssertionCollector inAssertionCollector) {
        final int matrixHeight = inModel.getAgvControlActionTypes().size();
        final int matrixWidth = inModel.getPeriods().size();

        final int[][] data = new int[matrixHeight][matrixWidth];

        // i advances for every action type, including those with no staging, so later rows stay
        // aligned with their action types.
        int i = 0;
        for (final IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
            int j = 0;
            IActionStagingThroughPeriods actionStagingThroughPeriods = inModel.getActionStagingThroughPeriods().getByKey(actionType.getGkey());
            if (actionStagingThroughPeriods != null) {
                Map<IPeriod, IAhtDriveStage> periodDriveStageMap = actionStagingThroughPeriods.getPeriodDriveStage();
                for (final IPeriod period : inModel.getPeriods()) {
                    // Every model period must be present in the map; a missing one gives null, and
                    // the getIndex() call then throws NullPointerException.
                    IAhtDriveStage driveStage = periodDriveStageMap.get(period);
                    data[i][j] = driveStage.getIndex();
                    j++;
                }
            } else {
                LOGGER.error("Action staging periods is not defined for action type=" + actionType);
            }
            i++;
        }

        setDataAsIntMatrix(data);
        validateData(inAssertionCollector, SETTING);
    }

    private static final BasicInputCalculatorSetting SETTING = //
            new BasicInputCalculatorSetting("action_period_stages", //
                    SnapshotCalculatorDataTypeEnum.INT_MATRIX, 3, 2);

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }

}
