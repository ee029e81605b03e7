/*
 * Builds an integer matrix, with action types as rows and drive stages as columns, whose cells
 * hold the index of a drive stage named in the snapshot's "action_stage_zoning" string matrix. run
 * reads that string matrix, resolves each name through the model's drive stage list, and uses the
 * list's base index with an error log for any name that can't be resolved. The result is stored
 * and validated as "actionStageZoning".
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicStringMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves, per pair of action type and drive stage, the zoned drive stage index from the zoning configuration
 */
public class ActionStageZoningAdvInputCalculator extends BasicIntMatrixCalculator implements IAhtSimpleInputCalculator {
  /**
   * Constructor for new calculator instances
   */
  public ActionStageZoningAdvInputCalculator() {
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

    final int matrixHeight = inModel.getAgvControlActionTypes().size();
    final int matrixWidth = inModel.getAgvDriveStages().size();
    final int[][] data = new int[matrixHeight][matrixWidth];

    // The cast requires the model to be an AhtProblemSnapshot; a missing zoning calculator is
    // handled on the next line rather than here.
    final BasicStringMatrixCalculator configData = (BasicStringMatrixCalculator) ((AhtProblemSnapshot)inModel).findCalculator("action_stage_zoning");
    // Without a configuration calculator refData is null, and every cell then looks up an empty
    // name instead of reading the matrix.
    final String[][] refData = (configData != null) ? configData.getDataAsStringMatrix() : null;

    int i = 0;
    for (final IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {

      int j = 0;
      for (final IAhtDriveStage stage : inModel.getAgvDriveStages()) {
        // Cells are addressed by iteration position, so the configuration matrix must be at least
        // as large as the action type by drive stage grid.
        final String refStage = (refData != null) ? refData[i][j] : "";
        final IAhtDriveStage driveStage = inModel.getAgvDriveStages().findByNameKey(refStage);
        if (driveStage != null) {
          // The cell holds the resolved stage's getIndex(), not its zero-based position, which
          // lines up with the getBaseIndex() fallback taken from the same list.
          data[i][j] = driveStage.getIndex();
        } else {
          LOGGER.error("Could not resolve the data string: " + refStage);
          // An unknown name does not leave the cell at its default 0; the error log is the only
          // record that the lookup failed.
          data[i][j] = inModel.getAgvDriveStages().getBaseIndex();
        }
        j++;
      }
      i++;
    }

    setDataAsIntMatrix(data);
    validateData(inAssertionCollector, SETTING);
  }

  /**
   * Fetches calculator setting of the calculator
   *
   * @return calculator setting
   */
  public BasicInputCalculatorSetting getCalculatorSetting() {
    return SETTING;
  }

  /**
   * Calculator setting
   */
  private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("actionStageZoning", SnapshotCalculatorDataTypeEnum.INT_MATRIX, 3, 2);

  private static final Logger LOGGER = LogManager.getLogger(ActionStageZoningAdvInputCalculator.class);

}
