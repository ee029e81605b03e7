/*
 * Reads back the "che_action" integer vector output of a solve and logs it per worker.
 * processSolution validates the vector, takes an offset from the snapshot's "lChes" scalar
 * calculator, maps each vector position to the worker at that offset plus the position, and logs
 * one info line. The vector itself is not changed, and the setting declares it an output
 * parameter.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSolutionCalculator;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicSolutionCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.IlogSolutionDataTypeEnum;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Processes rich solution for vehicles
 *
 */
public class CheActionAdvSolutionCalculator extends BasicIntVectorCalculator implements IAhtSolutionCalculator {
  /**
   * Constructor the calculator instance
   */
  public CheActionAdvSolutionCalculator() {
    super(SETTING.getCalculatorName());
  }

  /**
   * Fetches solution data type this calculator operates with.
   *
   * @return solution data type
   */
  public IlogSolutionDataTypeEnum getSolutionDataType() {
    return SETTING.getSolutionDataType();
  }

  /**
   * Process captured sample solution data
   *
   * @param inModel              Problem snapshot model
   * @param inAssertionCollector Calculation validation reporter
   */
  public void processSolution(final @NotNull IAhtModel inModel, final @NotNull AssertionCollector inAssertionCollector) {

    // Validation runs before any lookup, so problems in the vector reach the collector even if the
    // "lChes" lookup or the worker lookups below fail.
    validateData(inAssertionCollector, SETTING);
    final BasicIntScalarCalculator lChesCalc = (BasicIntScalarCalculator) ((AhtProblemSnapshot) inModel).findCalculator("lChes");
    // The "lChes" value offsets worker lookups: entry i belongs to the worker at index
    // deferralPoolSize + i, so with a value of 4, entry 0 is logged against worker index 4.
    final int deferralPoolSize = lChesCalc.getDataAsIntScalar();

    final int[] data = getDataAsIntVector();

    final StringBuilder s = new StringBuilder();
    s.append("Assigned " + SETTING.getCalculatorName() + ": [");

    for (int i = 0; i < data.length; i++) {
      final IAhtWorker worker = inModel.getWorkers().getByIndex(deferralPoolSize + i);
      // A worker that can't be found is printed with an empty name instead of being skipped, so
      // each vector entry still appears once in the message.
      s.append((worker != null ? worker.getNameKey() : "") + ": " + data[i] + ", ");
    }

    // The last comma, after the final entry, becomes the closing bracket and its trailing space
    // stays; with an empty vector the prefix has no comma and "]" is appended, giving "Assigned
    // che_action: []".
    if (s.lastIndexOf(",") > -1) {
      s.replace(s.lastIndexOf(","), s.lastIndexOf(",") + 1, "]");
    } else {
      s.append("]");
    }

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(s.toString());
    }
  }

  /**
   * Fetches solution setting of calculator
   *
   * @return solution calculator setting
   */
  public BasicSolutionCalculatorSetting getCalculatorSetting() {
    return SETTING;
  }

  /**
   * Static attribute for calculator settings
   */
  private static final BasicSolutionCalculatorSetting SETTING = new BasicSolutionCalculatorSetting("che_action",
        IlogSolutionDataTypeEnum.PARAM, SnapshotCalculatorDataTypeEnum.INT_VECTOR, ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT, 1, 1);

  private static final Logger LOGGER = Logger.getLogger(CheActionAdvSolutionCalculator.class);

}
