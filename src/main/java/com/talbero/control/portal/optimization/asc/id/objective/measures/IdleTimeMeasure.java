/*
 * Totals the durations of steps whose operation type key is Idle, across moves not in progress.
 * The result is measured against a bound fixed from the snapshot's count of such moves.
 */
package com.talbero.control.portal.optimization.asc.id.objective.measures;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;

public class IdleTimeMeasure extends AbstractAscidMeasure {

	@Override
	public double getDefaultUpperBound() {
		return _upperBound;
	}

	private final double _upperBound;

	public IdleTimeMeasure(IAscProblemSnapshot inSnapshot) {
		int nMoves = getMovesNotOngoing(inSnapshot.getModel()).size();
		// Allows a quarter of the average move time per move, so 8 moves give 8*180*.25 = 360.
		_upperBound = (nMoves * AVG_SECONDS_PER_MOVE) * .25;
	}

	@Override
	public double evaluate(Object inSolution) {
		IAscModel results = (IAscModel)inSolution;
		int idleTime = 0;
		// Moves in progress are left out of both the score and the bound.
		for (IAscMove m : getMovesNotOngoing(results)) {
			for (IAscMoveStep step : m.getMoveSteps() ) {
				if ("Idle".equals(step.getOperationType().getNameKey()))
					idleTime += step.getDuration();
			}
		}
		return idleTime;
	}

	@Override
	public double getDefaultLowerBound() {
		return 0;
	}

}
