/*
 * Scores a schedule by its longest single Unladen step among moves not in progress. The
 * constructor asks the snapshot's move time calculator for the unladen travel time of every worker
 * over every ordered pair of moves. It keeps the largest as the upper bound, so the bound is the
 * worst transition any worker could be given.
 */
package com.talbero.control.portal.optimization.asc.id.objective.measures;

import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

public class UnladenTimeMaxMeasure extends AbstractAscidMeasure {

	@Override
	public double getDefaultUpperBound() {
		return _upperBound;
	}

	private final double _upperBound;

	public UnladenTimeMaxMeasure(IAscProblemSnapshot inSnapshot) {
		IAscModel model = inSnapshot.getModel();
		// worst case max: the largest unladen travel time over every worker and pair of moves
		IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator<IAscWorker, IAscMove>)
			inSnapshot.getCalculators().getByName(IMoveTimeCalculator.NAME_KEY);
		double maxUnladenTime = 0;
		for (IAscWorker worker : model.getWorkers()) {
			for (IAscMove move1 : model.getMoves()) {
				// Pairs include a move with itself and both orders of each pair, so the scan makes
				// workers × moves × moves calls; 3 workers and 20 moves mean 1,200 calls.
				for (IAscMove move2 : model.getMoves()) {
					double test = calculator.getUnladenTravelTime(worker, move1, move2);
					if (test > maxUnladenTime)
						maxUnladenTime = test;
				}
			}
		}
		_upperBound = maxUnladenTime;
	}

	@Override
	public double evaluate(Object inSolution) {
		IAscModel results = (IAscModel)inSolution;
		double maxUnladenTime = 0;
		// Moves already in progress are skipped here, though the bound covers every move.
		for (IAscMove m : getMovesNotOngoing(results)) {
			for (IAscMoveStep step : m.getMoveSteps()) {
				if ("Unladen".equals(step.getOperationType().getNameKey())) {
					double test = step.getDuration();
					if (test > maxUnladenTime)
						maxUnladenTime = test;
				}
			}
		}
		return maxUnladenTime;
	}

	@Override
	public double getDefaultLowerBound() {
		return 0;
	}

}
