package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * For each move and each action type, generates a data point indicating what type of control service the assigned workers should provide: "None", "Cancel" or "Keep"
 *
 */
public class ActionJobAssignmentWeightAdvInputCalculator extends BasicIntMatrixCalculator implements IAhtSimpleInputCalculator {
  /**
   * Constructor for new instances of calculator
   */
  public ActionJobAssignmentWeightAdvInputCalculator() {
    super(SETTING.getCalculatorName());
  }

  /**
   * Run the logic to populate matrix
   *
   * @param inModel              the snapshot model
   * @param inJobStepPlanner     the job-step planner
   * @param inAssertionCollector the assertion collector for calculation
   */
  public void run(final @NotNull IAhtModel inModel, final @NotNull IAhtJobStepPlanner inJobStepPlanner, final @NotNull AssertionCollector inAssertionCollector){
    // Rows are moves and columns are control action types. Rows are addressed by move.getZeroBasedIndex(),
    // so that index must stay below the move count.
    final int[][] data = new int[inModel.getMoves().size()][inModel.getAgvControlActionTypes().size()];

    for (final IAhtMove move : inModel.getMoves()) {
      for (final IAhtControlActionType type : inModel.getAgvControlActionTypes()) {

        try {

          // The action category takes precedence over the job key. "Keep" gives 3 and "Cancel"
          // gives 1 whatever the move; only for other actions does a job key give 2 and its
          // absence 1. The null check keeps equals from running on a missing category. A category
          // that is not a String throws a ClassCastException, which the catch turns into NaN for
          // that cell.
          if (type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION) != null && type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Keep")) {
            data[move.getZeroBasedIndex()][type.getZeroBasedIndex()] = 3;
          } else if (type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION) != null && type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Cancel")) {
            data[move.getZeroBasedIndex()][type.getZeroBasedIndex()] = 1;
          } else if (move.getJobGKey() != null) {
            data[move.getZeroBasedIndex()][type.getZeroBasedIndex()] = 2;
          } else {
            data[move.getZeroBasedIndex()][type.getZeroBasedIndex()] = 1;
          }
        } catch (Exception exc){
          LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
          // Only the failing cell becomes NaN, and the other pairs are still computed.
          data[move.getZeroBasedIndex()][type.getZeroBasedIndex()] = getNaN();
        }
      }
    }

    setDataAsIntMatrix(data);
    validateData(inAssertionCollector, SETTING);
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
  private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("actionJobAssignmentWeight", SnapshotCalculatorDataTypeEnum.INT_MATRIX, 3, 2);

  private static final Logger LOGGER = Logger.getLogger(ActionJobAssignmentWeightAdvInputCalculator.class);
}
