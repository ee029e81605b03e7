package com.talbero.control.portal.optimization.asc.id.objective.measures;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;

import java.util.Date;

/**
 * How to calculate.
 * <p/>
 * Count how many moves may make an AGV wait.  The upper bound is then \<Count of potential AGV waits\> * \<AVG_SECONDS_PER_MOVE\> * 0.4.
 * <p/>
 * The gross amount of time spent waiting on the TZ by AGVs is then calculated by summing the wait of every move that may make an AGV wait.  This is a summation so concurrent waits will be pushed up to the upper bound.
 */
public class AgvWaitTimeMeasure extends AbstractAscidMeasure {

  @Override
  public double getDefaultUpperBound() {
    return _upperBound;
  }

  private final double _upperBound;

  public AgvWaitTimeMeasure(IAscProblemSnapshot inSnapshot) {
    IAscModel model = inSnapshot.getModel();
    int moveCount = 0;
    for (IAscMove move : model.getMoves()) {
      if (isAgvWaitPossible(move))
        moveCount++;
    }
    // The bound counts only moves that may cause an AGV wait. For example, 10 such moves give 10 *
    // 180 * 0.4 = 720.
    _upperBound = moveCount * AVG_SECONDS_PER_MOVE * .40;
  }

  @Override
  public double evaluate(Object inSolution) {
    IAscModel results = (IAscModel) inSolution;
    double waitTime = 0;
    for (IAscMove m : results.getMoves()) {
      if (isAgvWaitPossible(m)) {
        // Every move that may make an AGV wait is expected to carry a TZWait step.
        IAscMoveStep tzWaitStep = m.getMoveStep("TZWait");
        // Only count a wait when both times are set and the transfer happens late
        Date transferOccursAt = tzWaitStep.getEndTime();
        Date transferScheduledAt = m.getTransportInterchangeTime();
        // Only late transfers add to the total. Early or on-time transfers add nothing and cannot
        // offset late ones.
        if (transferOccursAt != null && transferScheduledAt != null && transferOccursAt.after(transferScheduledAt)) {
          // Whole seconds per move: the long division truncates before the result is added.
          waitTime += (transferOccursAt.getTime() - transferScheduledAt.getTime()) / 1000;
        }
      }
    }
    return waitTime;
  }

  @Override
  public double getDefaultLowerBound() {
    return 0;
  }

}
