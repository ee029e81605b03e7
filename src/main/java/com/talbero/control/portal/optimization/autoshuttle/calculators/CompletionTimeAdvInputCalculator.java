/*
 * Estimates, for each worker and each control action type, the seconds from the snapshot time
 * until the worker completes its assigned moves, as a double matrix with workers as rows. run asks
 * the job-step planner for forward chain completion estimates twice, under CANCEL and then under
 * KEEP, and after each call reads every worker's estimated completion time into a separate
 * per-worker array, so each read must follow its own call. It then fills each cell from those
 * arrays for LiftAGV workers according to the type's ACTION entry, and from the worker's current
 * estimate otherwise. The matrix is stored and validated as "completionTimes".
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Arrays;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Computes the estimated completion time for the moves assigned to the AGV to complete based on the type of control action considered.
 *
 */
public class CompletionTimeAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {
  /**
   * Constructor for new instances of calculator
   */
  public CompletionTimeAdvInputCalculator() {
    super(SETTING.getCalculatorName());
  }

  /**
   * A failure of either planner call skips everything after it, and the calculator then keeps
   * whatever data it held before this run.
   */
  public void run(final @NotNull IAhtModel inModel, final @NotNull IAhtJobStepPlanner inJobStepPlanner, final @NotNull AssertionCollector inAssertionCollector) {

    final double[][] data = new double[inModel.getWorkers().size()][inModel.getAgvControlActionTypes().size()];
    final double[] keepData = new double[inModel.getWorkers().size()];
    final double[] cancelData = new double[inModel.getWorkers().size()];

    try {
      // For cancel action
      inJobStepPlanner.getForwardChainCompletionTimeEstimateForChe(inModel.getWorkers().getCollection(), ControlCommandType.CANCEL);
      LOGGER.debug("Job Step Manager forward estimates computed for calculator [" + SETTING.getCalculatorName() + "] and action type[CANCEL]");

      for (final IAhtWorker worker : inModel.getWorkers()) {
        try {
          final double value;
          // Workers with no assigned moves get 0 without their estimate being read.
          if (!worker.getAssignedMoves().isEmpty()) {
            // The difference is divided by 1000 to convert to seconds; if both getTime() values
            // are long this is integer division, so 90500 ms gives 90.0. Unlike the keep value, a
            // completion before the snapshot stays negative here and is clamped only when the
            // matrix is filled.
            value = (worker.getEstimatedCompletionTime().getTime() - inModel.getSnapshotTime().getTime()) / (1000);
          } else {
            value = 0d;
          }
          cancelData[worker.getZeroBasedIndex()] = value;
        } catch (Exception exc) {
          LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
          // A failure marks only this worker's cancel entry as NaN, but the fill step then sets
          // that worker's whole row to NaN.
          cancelData[worker.getZeroBasedIndex()] = getNaN();
        }
      }

      // For keep action
      inJobStepPlanner.getForwardChainCompletionTimeEstimateForChe(inModel.getWorkers().getCollection(), ControlCommandType.KEEP);
      LOGGER.debug("Job Step Manager forward estimates computed for calculator [" + SETTING.getCalculatorName() + "] and action type[KEEP]");

      for (final IAhtWorker worker : inModel.getWorkers()) {
        try {
          final double value;
          if (!worker.getAssignedMoves().isEmpty()) {
            value = Math.max(0, (worker.getEstimatedCompletionTime().getTime() - inModel.getSnapshotTime().getTime()) / (1000));
          } else {
            value = 0d;
          }
          keepData[worker.getZeroBasedIndex()] = value;
        } catch (Exception exc) {
          LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
          keepData[worker.getZeroBasedIndex()] = getNaN();
        }
      }

      // Combine the estimates for every control action type

      for (final IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
        for (final IAhtWorker worker : inModel.getWorkers()) {
          try {
            final double value;
            // A cell is computed only when both estimates exist; a NaN keep estimate makes the
            // cell NaN even for a Cancel type.
            if (!Double.isNaN(cancelData[worker.getZeroBasedIndex()]) && !Double.isNaN(keepData[worker.getZeroBasedIndex()])) {
              // Only LiftAGV workers vary by action type; any other worker gets the same value in
              // every column, read from its estimate as left by the KEEP call rather than from the
              // arrays, so the no-moves rule above does not apply to it.
              if ("LiftAGV".equals(worker.getWorkerType().getNameKey())) {
                // Lift AGV: pick the cancel or keep estimate depending on the action
                if ("Keep".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
                  value = keepData[worker.getZeroBasedIndex()];
                } else if ("Cancel".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
                  value = Math.max(0, cancelData[worker.getZeroBasedIndex()]);
                } else {
                  // Types whose ACTION entry is neither Keep nor Cancel, including a missing
                  // entry, use the keep estimate.
                  value = keepData[worker.getZeroBasedIndex()];
                }
              } else {
                // Other worker types: use the latest completion estimate
                value = Math.max(0, (worker.getEstimatedCompletionTime().getTime() - inModel.getSnapshotTime().getTime()) / (1000));
              }
            } else {
              value = getNaN();
            }

            // Rows and columns come from the worker's and type's getZeroBasedIndex(), so those
            // must stay below the worker and action type counts that sized the matrix.
            data[worker.getZeroBasedIndex()][type.getZeroBasedIndex()] = value;
          } catch (Exception exc) {
            LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
            data[worker.getZeroBasedIndex()][type.getZeroBasedIndex()] = getNaN();
          }
        }
      }

      // Reached only if both planner calls succeeded; per-cell failures were already turned into
      // NaN and do not stop this step.
      setDataAsDoubleMatrix(data);
      validateData(inAssertionCollector, SETTING);
    } catch (Exception e) {
      // The exception and its stack trace are logged, and nothing is rethrown to the caller.
      LOGGER.error("Error while executing calculator = " + SETTING.getCalculatorName(), e);
    }
  }

  /**
   * Retrieve calculator setting
   *
   * @return calculator setting
   */
  public BasicInputCalculatorSetting getCalculatorSetting() {
    return SETTING;
  }

  /**
   * Calculator setting
   */
  private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("completionTimes", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
        Arrays.asList(new String[]{"workers", "control_action_types"}), 4, 8);

  private static final Logger LOGGER = LogManager.getLogger(CompletionTimeAdvInputCalculator.class);
}
