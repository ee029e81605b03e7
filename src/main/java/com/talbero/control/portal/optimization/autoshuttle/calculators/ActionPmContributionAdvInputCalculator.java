/*
 * Copies the per action type and drive stage values held by the snapshot's
 * "action_pm_contribution" calculator into a double matrix published as "actionPmContribution".
 * run looks that calculator up on the snapshot, sizes a new matrix by the model's action type and
 * drive stage counts, copies it cell by cell in iteration order, then stores and validates the
 * copy.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Retrieves given PM contribution values per pair <action type, drive stage>
 *
 */
public class ActionPmContributionAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {
  /**
   * Constructor for the calculator instances.
   */
  public ActionPmContributionAdvInputCalculator() {
    super(SETTING.getCalculatorName());
  }

  /**
   * Calculates run time values for the calculator.
   *
   * @param inModel              the snapshot model
   * @param inJobStepPlanner     the job-step planner
   * @param inAssertionCollector the assertion collector for calculation
   */
  public void run(final @NotNull IAhtModel inModel, final @NotNull IAhtJobStepPlanner inJobStepPlanner, final @NotNull AssertionCollector inAssertionCollector) {

    // The model must be an AhtProblemSnapshot, and "action_pm_contribution" must be registered
    // there as a double matrix calculator, because both casts and the getDataAsDoubleMatrix call
    // below rely on it.
    final BasicDoubleMatrixCalculator configData = (BasicDoubleMatrixCalculator)((AhtProblemSnapshot)inModel).findCalculator("action_pm_contribution");
    final int matrixHeight = inModel.getAgvControlActionTypes().size();
    final int matrixWidth = inModel.getAgvDriveStages().size();
    final double[][] data = new double[matrixHeight][matrixWidth];
    final double[][] refData = configData.getDataAsDoubleMatrix();

    int i = 0;
    for (final IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {

      int j = 0;
      for (final IAhtDriveStage stage : inModel.getAgvDriveStages()) {
        // Positions come from the loop counters, not from the objects' own indexes, so refData
        // needs at least as many rows and columns as there are action types and drive stages; with
        // 2 types and 3 stages, cells [0][0] to [1][2] are read.
        data[i][j] = refData[i][j];
        j++;
      }
      i++;
    }

    // Only the copied sub-grid is stored, so any extra rows or columns in the configuration matrix
    // are dropped.
    setDataAsDoubleMatrix(data);
    validateData(inAssertionCollector, SETTING);
  }

  public BasicInputCalculatorSetting getCalculatorSetting() {
    return SETTING;
  }

  /**
   * This is a definition of the calculator.
   */
  private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("actionPmContribution", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, 3);

  /**
   * Declared but not called in this class.
   */
  private static final Logger LOGGER = LogManager.getLogger(ActionPmContributionAdvInputCalculator.class);

}
