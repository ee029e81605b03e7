/*
 * Builds the early fetch penalty matrix, with one row per control action type and one column per
 * move kind, then stores and validates it through the inherited matrix calculator. For each action
 * type, the penalty record keyed by its gkey supplies a map from priority profile to penalty. Each
 * move kind's priority profile, looked up by the move kind's gkey, picks the value for that cell.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMoveKindPriorityProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvPenalty;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This calculator builds the early fetch penalty vectors with the associated costs.
 *
 */
@SuppressWarnings("serial")
public class EarlyFetchPenaltySimpleInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {

  /**
   * Constructor.
   */
  public EarlyFetchPenaltySimpleInputCalculator() {
    // The calculator takes its name from SETTING, so it matches the setting that run later
    // validates against.
    super(SETTING.getCalculatorName());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void run(@NotNull final IAhtModel inModel,
                  @NotNull final IAhtJobStepPlanner inJobStepPlanner,
                  @NotNull final AssertionCollector inAssertionCollector) {
    final int matrixHeight = inModel.getAgvControlActionTypes().size();
    final int matrixWidth = inModel.getMoveKinds().size();
    double[][] data = new double[matrixHeight][matrixWidth];
    // One row per control action type, one column per move kind
    int i = 0;
    // Rows and columns follow the iteration order of the model's sets, counted by i and j rather
    // than by zero-based indexes; for example, the second action type and third move kind fill
    // data[1][2].
    for (IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
      int j = 0;
      final IAgvPenalty agvPenalty = inModel.getEarlyFetchPenalties().getByKey(actionType.getGkey());
      final Map<IAhtSchedulerParameterProfile, Double> priorityPenaltyMap = agvPenalty.getPriorityPenalty();
      for (IMoveKind moveKind : inModel.getMoveKinds()) {
        // Look up the priority profile associated with the given move kind;
        final IAhtMoveKindPriorityProfile moveKindPriorityProfile =
            inModel.getMoveKindPriorityProfiles().getByKey(moveKind.getGkey());
        final IAhtSchedulerParameterProfile parameterProfile = moveKindPriorityProfile.getPriority();
        // Each move kind's profile needs an entry in this map, because the Double is unboxed into
        // the primitive array and a null would throw a NullPointerException.
        final Double penalty = priorityPenaltyMap.get(parameterProfile);
        data[i][j] = penalty;
        j++;
      }
      i++;
    }

    setDataAsDoubleMatrix(data);
    // Validate and assign it
    validateData(inAssertionCollector, SETTING);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BasicInputCalculatorSetting getCalculatorSetting() {
    return SETTING;
  }

  /**
   * SETTING is shared by the constructor for the name, by run for validation, and by
   * getCalculatorSetting.
   */
  private static final BasicInputCalculatorSetting SETTING =
      new BasicInputCalculatorSetting("earlyFetchPenalties", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, 5, 1);
}
