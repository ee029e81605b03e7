/*
 * Computes a max-PM penalty for every zone and period: the configured penalty for the zone's type
 * and that period, multiplied by a cycle time in seconds. The configured matrix comes from the
 * snapshot's "max_pm_penalty" calculator. The deferral worker type at the base index supplies both
 * the default cycle time and the name used to find each zone's deferral worker. A failing cell is
 * logged and set to NaN while the other cells are still filled, and the finished matrix is
 * validated against the static setting.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Arrays;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MaxPmPenaltiesAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {
    public MaxPmPenaltiesAdvInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
        // The cast requires the model to be an AhtProblemSnapshot. It sits outside the per-cell
        // try, so a failure here ends run.
        BasicDoubleMatrixCalculator maxPmPenaltyConfig = (BasicDoubleMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator("max_pm_penalty");
        int matrixHeight = inModel.getZones().size();
        int matrixWidth = inModel.getPeriods().size();
        double[][] data = new double[matrixHeight][matrixWidth];
        double[][] penaltyData = maxPmPenaltyConfig.getDataAsDoubleMatrix();
        IAhtWorkerType deferralType = inModel.getDeferralTypes().getByIndex(inModel.getDeferralTypes().getBaseIndex());
        for (IAhtZone zone : inModel.getZones()) {
            // This lookup is also outside the try, so an exception from it stops the whole run. A
            // null result instead surfaces inside the try as a NullPointerException and turns that
            // zone's cells into NaN.
            IZoneType type = inModel.getZoneTypes().getByKey(zone.getZoneType().getGkey());
            for (IPeriod period : inModel.getPeriods()) {
                try {
                    // Penalty is weighted by the zone's remaining deferral time, or a default cycle time.
                    double penalty = penaltyData[type.getZeroBasedIndex()][period.getZeroBasedIndex()];
                    // With a default performance rate of 30, the fallback is 3600 / 30 = 120
                    // seconds.
                    double cycleTime = 3600L / deferralType.getDefaultPerformanceRate();
                    IAhtWorker deferralWorker = inModel.getWorkers().findByNameKey(AhtDeferralWorker.synthesizeGkey(deferralType.getNameKey(), zone.getZoneName()).toString());
                    if (deferralWorker != null) {
                        // Remaining time is the completion estimate minus the snapshot time,
                        // converted from milliseconds to seconds and clamped at zero. A worker due
                        // 90,000 ms after the snapshot gives 90, and a penalty of 2.0 then yields
                        // 180; an overdue worker gives 0.
                        cycleTime = Math.max(0, (deferralWorker.getEstimatedCompletionTime().getTime() - inModel.getSnapshotTime().getTime()) / 1000);
                    }
                    data[zone.getZeroBasedIndex()][period.getZeroBasedIndex()] = penalty * cycleTime;
                } catch (Exception exc) {
                    LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                    data[zone.getZeroBasedIndex()][period.getZeroBasedIndex()] = getNaN();
                }
            }
        }

        setDataAsDoubleMatrix(data);
        validateData(inAssertionCollector, SETTING);
    }

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }

    private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
            "maxPmPenalties",
            SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
            Arrays.asList("zones", "periods"),
            5, 1);

    private static final Logger LOGGER = LogManager.getLogger(MaxPmPenaltiesAdvInputCalculator.class);
}
