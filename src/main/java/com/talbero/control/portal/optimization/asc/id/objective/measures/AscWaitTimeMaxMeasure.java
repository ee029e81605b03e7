/*
 * Scores a schedule by the longest TZWait step duration among moves that isAscWaitPossible flags.
 * The upper bound is fixed from the snapshot at construction.
 */
package com.talbero.control.portal.optimization.asc.id.objective.measures;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;

/**
 * @see AgvWaitTimeMaxMeasure
 */
public class AscWaitTimeMaxMeasure extends AbstractAscidMeasure {

	@Override
	public double getDefaultUpperBound() {
		return _upperBound;
	}

	private final double _upperBound;

	public AscWaitTimeMaxMeasure(IAscProblemSnapshot inSnapshot) {
		IAscModel model = inSnapshot.getModel();
		// If any moves may make an ASC wait
		boolean atLeastOneMoveMayIncurWait = false;
		for (IAscMove m : model.getMoves()) {
			atLeastOneMoveMayIncurWait |= isAscWaitPossible(m);
		}
		// This bound matches the AGV maximum measure's but is gated on ASC waits. With 10 moves
		// and 3 workers it is 180*10/3 = 600, or 0 when no move qualifies.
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
      if (isAscWaitPossible(m)) {
				IAscMoveStep tzWaitStep = m.getMoveStep("TZWait");
				// The whole step duration counts, with no comparison against a scheduled
				// interchange time.
				maxWaitTime = Math.max(maxWaitTime, tzWaitStep.getDuration());
			}
		}
		return maxWaitTime;
	}

	@Override
	public double getDefaultLowerBound() {
		return 0;
	}

}
