/*
 * Fills "job_period_minpm_contrib" with a zero matrix of periods by positions, where positions are
 * the moves plus the parking types. Only the sizes and period indices are read from the model; the
 * planner is unused.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class JobPeriodMinPmContributionSimpleInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {

  private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("job_period_minpm_contrib", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, 3, 1);

  // -----------------------------------------------------------------

  public JobPeriodMinPmContributionSimpleInputCalculator() {
    super(SETTING.getCalculatorName());
  }

  // -----------------------------------------------------------------

  @Override
  public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
    final int arraySize = inModel.getMoves().size() + inModel.getParkingTypes().size();

    // Java already zero-fills new arrays; the loop below writes 0.0 again. For example, 2 periods,
    // 4 moves and no parking types give a 2 by 4 matrix of zeros.
    final double[][] data = new double[inModel.getPeriods().size()][arraySize];

    // Each period picks its row by zero-based index, and every such index must be below
    // getPeriods().size().
    for (final IPeriod period : inModel.getPeriods()) {
      for (int i = 0; i < arraySize; i++) {
        data[period.getZeroBasedIndex()][i] = 0.0;
      }
    }

    // The matrix is stored first so that validateData checks the stored data.
    setDataAsDoubleMatrix(data);

    validateData(inAssertionCollector, SETTING);
  }

  // -----------------------------------------------------------------

  @Override
  public BasicInputCalculatorSetting getCalculatorSetting() {
    return SETTING;
  }

}
