package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * For each move, generates a data point indicating what type of control service the assigned workers should provide: "None", "Cancel" or "Keep"
 *
 */
public class ActionJobAssignmentBudgetAdvInputCalculator extends BasicIntVectorCalculator implements IAhtSimpleInputCalculator {
  /**
   * Constructor for new instances of calculator
   */
  public ActionJobAssignmentBudgetAdvInputCalculator() {
    super(SETTING.getCalculatorName());
  }

  /**
   * Run the logic to populate vector
   *
   * @param inModel              the snapshot model
   * @param inJobStepPlanner     the job-step planner
   * @param inAssertionCollector the assertion collector for calculation
   */
  public void run(final @NotNull IAhtModel inModel, final @NotNull IAhtJobStepPlanner inJobStepPlanner, final @NotNull AssertionCollector inAssertionCollector) {
    // One slot per move. Each move's zero-based index must stay below the move count. The catch
    // block writes to the same slot, so an index out of range would leave run with an exception.
    final int[] data = new int[inModel.getMoves().size()];

    for (final IAhtMove move : inModel.getMoves()) {

      try {
        // Moves with a job key get 3 and all others get 1. Apart from the NaN fallback, this
        // calculator produces no other value.
        if (move.getJobGKey() != null) {
          data[move.getZeroBasedIndex()] = 3;
        } else {
          data[move.getZeroBasedIndex()] = 1;
        }
      } catch (Exception exc) {
        LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
        // A failure for one move marks only that slot as NaN, and the remaining moves are still
        // filled.
        data[move.getZeroBasedIndex()] = getNaN();
      }
    }

    setDataAsIntVector(data);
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
  private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("actionJobAssignmentBudget", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 3, 2);

  private static final Logger LOGGER = Logger.getLogger(ActionJobAssignmentBudgetAdvInputCalculator.class);
}
