/*
 * Sums TZWait step durations over every move that isAscWaitPossible flags, giving the total ASC
 * time spent waiting at the transfer zone. The constructor counts the same kind of move in the
 * snapshot to set the bound.
 */
package com.talbero.control.portal.optimization.asc.id.objective.measures;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;

/**
 * @see AgvWaitTimeMeasure
 */
public class AscWaitTimeMeasure extends AbstractAscidMeasure {

	@Override
	public double getDefaultUpperBound() {
		return _upperBound;
	}

	private final double _upperBound;

	public AscWaitTimeMeasure(IAscProblemSnapshot inSnapshot) {
		IAscModel model = inSnapshot.getModel();
		int moveCount = 0;
		for (IAscMove move : model.getMoves()) {
      if (isAscWaitPossible(move))
				moveCount++;
		}
		// Each qualifying move is allowed 40% of the 180-second average, so 5 candidate moves give
		// 5*180*.40 = 360.
		_upperBound = moveCount * AVG_SECONDS_PER_MOVE * .40;
	}

	@Override
	public double evaluate(Object inSolution) {
		IAscModel results = (IAscModel)inSolution;
		double waitTime = 0;
		for (IAscMove m : results.getMoves()) {
      if (isAscWaitPossible(m)) {
				IAscMoveStep tzWaitStep = m.getMoveStep("TZWait");
				waitTime += tzWaitStep.getDuration();
			}
		}
		return waitTime;
	}

	@Override
	public double getDefaultLowerBound() {
		return 0;
	}

}
