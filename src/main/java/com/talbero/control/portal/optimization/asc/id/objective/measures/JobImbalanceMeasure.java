package com.talbero.control.portal.optimization.asc.id.objective.measures;

import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Measures how far a worker's assigned move count exceeds a fair share computed from which workers
 * can take which moves.
 */
public class JobImbalanceMeasure extends AbstractAscidMeasure {

	public static final String NAME = "job imbalance";
	
	private final int _fairShare;
	private final int _upperBound;

	public JobImbalanceMeasure(IAscProblemSnapshot inSnapshot) {
		IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator<IAscWorker, IAscMove>)
			inSnapshot.getCalculators().getByName(IMoveTimeCalculator.NAME_KEY);
		IAscModel model = inSnapshot.getModel();
		model.getWorkers();
		
		// Build a map of workers->assignable moves 
		Map<IAscWorker, Set<IAscMove>> workerMovesMap = new HashMap<IAscWorker, Set<IAscMove>>();
		for (IAscWorker w : model.getWorkers()) {
			Set<IAscMove> movesForThisWorker = new HashSet<IAscMove>();
			workerMovesMap.put(w, movesForThisWorker);
			for (IAscMove m : model.getMoves()) {
				if (calculator.isAssignable(w, m))
					movesForThisWorker.add(m);
			}
		}
		
		// remove moves assignable to all workers
		Set<IAscMove> assignableToAll = new HashSet<IAscMove>(model.getMoves().getCollection());
		for (Set<IAscMove> workerMoves : workerMovesMap.values()) {
			assignableToAll.retainAll(workerMoves);
		}
		for (Set<IAscMove> workerMoves : workerMovesMap.values()) {
			workerMoves.removeAll(assignableToAll);
		}
		
		// find the largest number of moves exclusive to a single worker
		int maxExclusiveMoves = 0;
		for (Set<IAscMove> workerMoves : workerMovesMap.values()) {
			if (workerMoves.size() > maxExclusiveMoves)
				maxExclusiveMoves = workerMoves.size();
		}
		// Shared moves are first used to bring each worker up to the largest non-shared count;
		// what is left is then spread evenly.
		int remainingMoves = assignableToAll.size();
		for (Set<IAscMove> workerMoves : workerMovesMap.values()) {
			int diff = maxExclusiveMoves-workerMoves.size();
			remainingMoves -= diff;
		}
		
		// Example: 3 workers with 4, 2 and 1 non-shared moves and 6 shared moves. Here max = 4,
		// remaining = 6 - (0 + 2 + 3) = 1, and fair share = 4 + ceil(1/3) = 5.
		this._fairShare = maxExclusiveMoves + (remainingMoves > 0 ? (int)Math.ceil((double)remainingMoves / model.getWorkers().size()) : 0);

		// In the same example, the bound is 4 + 6 - 5 = 5.
		this._upperBound = maxExclusiveMoves + assignableToAll.size() - _fairShare;
	}

	// TODO potential bias towards later workers.  We take best fit but the last worker can have at most the fair share and many of those may already be assigned.
	@Override
	public double evaluate(Object inSolution) {
		IAscModel model = (IAscModel)inSolution;
		// The largest amount by which any worker's count exceeds the fair share is
		// reported; zero if no worker exceeds it.
		int maxExcess = 0;
		for (IAscWorker worker : model.getWorkers()) {
			if (worker.getAssignedMoves().size() - _fairShare > maxExcess) {
				maxExcess = worker.getAssignedMoves().size() - _fairShare;
			}
		}
		return maxExcess;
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
