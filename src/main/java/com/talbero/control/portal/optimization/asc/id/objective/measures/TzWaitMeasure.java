/*
 * Totals TZWait step durations across all moves not in progress, with no inbound or outbound
 * filter. The score is measured against a bound set from the snapshot.
 */
package com.talbero.control.portal.optimization.asc.id.objective.measures;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;

public class TzWaitMeasure extends AbstractAscidMeasure {

	@Override
	public double getDefaultUpperBound() {
		return _upperBound;
	}

	private final double _upperBound;

	public TzWaitMeasure(IAscProblemSnapshot inSnapshot) {
		int moveCount = 0;
		// The bound counts moves that are neither intra-stack nor in progress, but evaluate also
		// scans intra-stack moves that are not in progress.
		for (IAscMove m : inSnapshot.getModel().getMoves())
			if (!(m.isIntraStackMove() || m.isMoveInProgress()))
				moveCount++;
		// Allows 40% of the average per counted move, so 6 moves give 6*180*.40 = 432.
		_upperBound = (moveCount * AVG_SECONDS_PER_MOVE) * .40;
	}

	@Override
	public double evaluate(Object inSolution) {
		IAscModel results = (IAscModel)inSolution;
		int idleTime = 0;
		for (IAscMove m : getMovesNotOngoing(results)) {
			for (IAscMoveStep step : m.getMoveSteps() ) {
				if ("TZWait".equals(step.getOperationType().getNameKey()))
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
