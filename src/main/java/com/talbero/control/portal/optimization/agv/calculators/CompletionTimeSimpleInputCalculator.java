package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A control action completion time determines how much time is required before the vehicle
 * can be committed to the action in plan optimization. Deferral rows use the default performance
 * rate of the worker type; worker rows use the estimated completion time of the assigned moves.
 */
@SuppressWarnings("serial")
public class CompletionTimeSimpleInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {

  /**
   * Constructor.
   */
  public CompletionTimeSimpleInputCalculator() {
    // The calculator name is taken from SETTING, so it matches the setting later passed to
    // validateData.
    super(SETTING.getCalculatorName());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void run(@NotNull final IAhtModel inModel,
                  @NotNull final IAhtJobStepPlanner inJobStepPlanner,
                  @NotNull final AssertionCollector inAssertionCollector) {
    // First collect base vehicle data for the actions.
    try {
      // This call must stay ahead of the loops, because the worker rows read each worker's
      // estimated completion time. If it throws BizViolation, no matrix is set or validated and
      // the error is only logged.
      inJobStepPlanner.getForwardChainCompletionTimeEstimateForChe(inModel.getWorkers().getCollection(), ControlCommandType.KEEP);
      // Initialize the size of the matrix
      double[][] data = new double[inModel.getWorkers().size() + inModel.getDeferralTypes().size()][inModel.getAgvControlActionTypes().size()];
      // Deferral types and workers share the rows: deferral types first, then each worker at the
      // deferral count plus its zero-based index. The columns are the action types.
      for (IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
        // A deferral row holds the seconds per move at the default rate, 60*60 / rate. For
        // example, a rate of 30 gives 120.
        for (IAhtWorkerType workerType : inModel.getDeferralTypes()) {
          // Since actions of this type won't actually affect the completion time, this doesn't matter.
          data[workerType.getZeroBasedIndex()][type.getZeroBasedIndex()] = 60*60 / workerType.getDefaultPerformanceRate();
        }
        for (IAhtWorker worker : inModel.getWorkers()) {
          double value;
          // A worker with no assigned moves is free now and gets 0. Otherwise the millisecond gap
          // is divided as a long, so fractions are truncated: a completion 90,500 ms after the
          // snapshot gives 90. A completion already in the past is clamped to 0.
          if (worker.getAssignedMoves().isEmpty()) {
            value = 0.0;
          } else {
            // Remaining time in seconds from the snapshot time, never negative
            value = Math.max(0.0, ((worker.getEstimatedCompletionTime().getTime() - inModel.getSnapshotTime().getTime()) / 1000L));
          }
          data[inModel.getDeferralTypes().size() + worker.getZeroBasedIndex()][type.getZeroBasedIndex()] = value;
        }
      }

      // The data is set before validateData, which checks what this calculator holds.
      setDataAsDoubleMatrix(data);
      // Validate and assign it
      validateData(inAssertionCollector, SETTING);

    } catch (BizViolation inBizViolation) {
      // The error is only logged and not rethrown, so the caller continues without this matrix.
      LOGGER.error("Issue running calculator [" + getCalculatorName() + "] because of [" + inBizViolation + "]");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BasicInputCalculatorSetting getCalculatorSetting() {
    return SETTING;
  }

  private static final BasicInputCalculatorSetting SETTING =
      new BasicInputCalculatorSetting("completionTimes", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, 4, 1);

  private static final Logger LOGGER = LogManager.getLogger(CompletionTimeSimpleInputCalculator.class);
}
