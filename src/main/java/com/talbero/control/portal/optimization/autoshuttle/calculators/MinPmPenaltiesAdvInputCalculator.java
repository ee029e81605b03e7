/*
 * Computes a min-PM penalty for each zone and period by looking up the snapshot's "min_pm_penalty"
 * matrix by zone type and period and scaling it by a cycle time in seconds. The base deferral
 * worker type gives a default cycle time from its performance rate. Combined with the zone name,
 * it also gives the key of that zone's deferral worker, whose remaining time overrides the default
 * when the worker exists. Errors are caught per cell, logged and recorded as NaN so the other
 * cells still get values, and the matrix is then stored and validated.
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

public class MinPmPenaltiesAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {
    public MinPmPenaltiesAdvInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
        BasicDoubleMatrixCalculator minPmPenaltyConfig = (BasicDoubleMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator("min_pm_penalty");
        int matrixHeight = inModel.getZones().size();
        int matrixWidth = inModel.getPeriods().size();
        double[][] data = new double[matrixHeight][matrixWidth];
        double[][] penaltyData = minPmPenaltyConfig.getDataAsDoubleMatrix();
        // Resolved once before the loops, so every zone uses the same deferral type for both the
        // default cycle time and the worker key.
        IAhtWorkerType deferralType = inModel.getDeferralTypes().getByIndex(inModel.getDeferralTypes().getBaseIndex());
        for (IAhtZone zone : inModel.getZones()) {
            IZoneType type = inModel.getZoneTypes().getByKey(zone.getZoneType().getGkey());
            for (IPeriod period : inModel.getPeriods()) {
                try {
                    // Penalty is weighted by the zone's remaining deferral time, or a default cycle time.
                   double penalty = penaltyData[type.getZeroBasedIndex()][period.getZeroBasedIndex()];
                   // For example, a default performance rate of 60 gives 3600 / 60 = 60 seconds
                   // when the zone has no deferral worker.
                   double cycleTime = 3600L / deferralType.getDefaultPerformanceRate();
                    IAhtWorker deferralWorker = inModel.getWorkers().findByNameKey(AhtDeferralWorker.synthesizeGkey(deferralType.getNameKey(), zone.getZoneName()).toString());
                    if (deferralWorker != null) {
                        // The millisecond gap between the worker's estimated completion and the
                        // snapshot time becomes seconds. Math.max keeps a past-due worker at 0, so
                        // that cell's penalty becomes 0 as well.
                        cycleTime = Math.max(0, (deferralWorker.getEstimatedCompletionTime().getTime() - inModel.getSnapshotTime().getTime()) / 1000);
                    }
                    data[zone.getZeroBasedIndex()][period.getZeroBasedIndex()] = penalty * cycleTime;
                } catch (Exception exc) {
                    LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                    // Writing NaN keeps the matrix full-sized, and the loop continues with the
                    // next period.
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

    /**
     * The dimension names list zones then periods, the same order as the matrix's rows and
     * columns.
     */
    private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
            "minPmPenalties",
            SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
            Arrays.asList("zones", "periods"),
            5, 1);

    private static final Logger LOGGER = LogManager.getLogger(MinPmPenaltiesAdvInputCalculator.class);
}
