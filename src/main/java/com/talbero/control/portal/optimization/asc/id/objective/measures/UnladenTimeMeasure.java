/*
 * Scores a solution by adding up the durations of every step whose operation type key is
 * "Unladen", across all moves that are not ongoing. The bounds run from zero up to 40% of the
 * average time expected for the snapshot's non-ongoing moves, so the scaling has a fixed range
 * before any solution is evaluated.
 */
package com.talbero.control.portal.optimization.asc.id.objective.measures;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;

public class UnladenTimeMeasure extends AbstractAscidMeasure {

  private final double _upperBound;

  public UnladenTimeMeasure(IAscProblemSnapshot inSnapshot) {

    int nMoves = getMovesNotOngoing(inSnapshot.getModel()).size();
    // Worked example: with 10 non-ongoing moves and an average of 120 seconds per move, the bound
    // is 10 * 120 * 0.40 = 480.
    _upperBound = nMoves * AVG_SECONDS_PER_MOVE * .40;
  }

  @Override
  public double evaluate(Object inSolution) {
    // The solution must be an IAscModel; any other type fails with a ClassCastException.
    IAscModel results = (IAscModel) inSolution;

    int unladenTime = 0;
    for (IAscMove m : getMovesNotOngoing(results)) {
      for (IAscMoveStep step : m.getMoveSteps()) {
        // The constant goes first, so a null name key is skipped instead of throwing.
        if ("Unladen".equals(step.getOperationType().getNameKey())) {
          unladenTime += step.getDuration();
        }
      }
    }
    return unladenTime;
  }

  @Override
  public double getDefaultLowerBound() {
    return 0;
  }

  @Override
  public double getDefaultUpperBound() {
    return _upperBound;
  }
}
