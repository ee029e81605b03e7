/*
 * Scores a schedule by the single longest AGV wait at the transfer zone, in whole seconds, over
 * moves that isAgvWaitPossible flags. The constructor fixes the upper bound once from the
 * snapshot, while evaluate scans the result model, so the bound and the score may come from
 * different move sets.
 */
package com.talbero.control.portal.optimization.asc.id.objective.measures;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;

import java.util.Date;

public class AgvWaitTimeMaxMeasure extends AbstractAscidMeasure {

  @Override
  public double getDefaultUpperBound() {
    return _upperBound;
  }

  private final double _upperBound;

  public AgvWaitTimeMaxMeasure(IAscProblemSnapshot inSnapshot) {
    IAscModel model = inSnapshot.getModel();
    // If any moves may make an AGV wait
    boolean atLeastOneMoveMayIncurWait = false;
    for (IAscMove m : model.getMoves()) {
      atLeastOneMoveMayIncurWait |= isAgvWaitPossible(m);
    }
    // The bound is the average move seconds times all moves, divided by the worker count in int
    // arithmetic. For example, 7 moves and 2 workers give 180*7/2 = 630. With no candidate move
    // the bound is 0.
    if (atLeastOneMoveMayIncurWait)
      _upperBound = AVG_SECONDS_PER_MOVE * model.getMoves().size() / model.getWorkers().size();
    else
      _upperBound = 0;
  }

  @Override
  public double evaluate(Object inSolution) {
    IAscModel results = (IAscModel)inSolution;
    double maxWaitTime = 0;
    for (IAscMove m : results.getMoves()) {
      if (isAgvWaitPossible(m)) {
        IAscMoveStep tzWaitStep = m.getMoveStep("TZWait");
        // Only count a wait when both times are set and the transfer happens late
        Date transferOccursAt = tzWaitStep.getEndTime();
        Date transferScheduledAt = m.getTransportInterchangeTime();
        if (transferOccursAt != null && transferScheduledAt != null && transferOccursAt.after(transferScheduledAt)) {
          // Long division truncates the millisecond gap, so a transfer that is 2,500 ms late
          // counts as 2 seconds.
          double waitTime = (transferOccursAt.getTime() - transferScheduledAt.getTime()) / 1000;
          maxWaitTime = Math.max(maxWaitTime, waitTime);
        }
      }
    }
    return maxWaitTime;
  }

  @Override
  public double getDefaultLowerBound() {
    return 0;
  }

}
