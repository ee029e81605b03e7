/*
 * Builds a BasicAhtResults from a decision state in which the variable at position i belongs to
 * worker i. buildResults resets the recycled results and then runs the steps in a fixed order:
 * counts, stage 0 from current moves, stage 1 from first choices, stage 2 from second choices,
 * then covered demand from the final stage. Each coverage stage reads the row before it, so the
 * order cannot change. update applies a search move to the local state and rebuilds in full.
 * rollback undoes the move and copies back the previous solution's results instead of rebuilding.
 */
package com.talbero.control.rise.aht.search.results;

import com.talbero.control.rise.aht.model.BasicDemandModel;
import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IDispatchAction;
import com.talbero.control.rise.aht.model.IExpMove;
import com.talbero.control.rise.aht.model.IExpWorker;
import com.talbero.control.rise.aht.search.dv.AhtActionsDv;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.AbstractResultsBuilder;

import java.util.Arrays;
import java.util.List;

public class BasicAhtResultsBuilder extends AbstractResultsBuilder<BasicAhtResults> {

	/**
	 * Coverage values are probabilities, so these are the two ends of [0,1].
	 */
	static final double NOT_SERVICED = 0.0;
	static final double DEFINITELY_SERVICED = 1.0;

	private final IAhtProblemData _problemData;
	private final int _workerCount;
	private final int _moveCount;

	public BasicAhtResultsBuilder(IAhtProblemData inProblemData) {
		_problemData = inProblemData;
		_workerCount = inProblemData.getWorkers().size();
		_moveCount = inProblemData.getMoves().size();
	}

	@Override
	public BasicAhtResults createNewResults() {
		return new BasicAhtResults(_problemData);
	}

	@Override
	public void buildResults(DecisionState inState, BasicAhtResults inRecycle) {
		// The results object is recycled from earlier builds, so every field must be cleared
		// before it is filled again.
		inRecycle.reset();

		calculateTotalCounts(inState, inRecycle);
		calculateCoverageCurrentMoves(inState, inRecycle);
		calculateCoverageFirstChoice(inState, inRecycle);
		calculateCoverageSecondChoice(inState, inRecycle);
		calculateSatisfiedDemand(inRecycle);
	}

	protected void calculateTotalCounts(DecisionState inState, BasicAhtResults inRecycle) {
		for (int i = 0; i < _workerCount; i++) {
			// Assumes position i in the state holds the AhtActionsDv for the i-th worker.
			AhtActionsDv dv = (AhtActionsDv) inState.get(i);
			int actionCount = dv.getActions().size();
			if (actionCount > 0) {
				inRecycle._assignedAhtCount++;
				inRecycle._totalActionCount += actionCount;
			}
		}
	}

	protected void calculateCoverageCurrentMoves(DecisionState inState, BasicAhtResults inRecycle) {
		for (int i = 0; i < _workerCount; i++) {
			AhtActionsDv dv = (AhtActionsDv) inState.get(i);
			IExpWorker worker = dv.getWorker();
			IExpMove currentMove = worker.getCurrentMove();
			// A cancelled worker's current move gives no coverage.
			if (currentMove != null && !dv.isCancelled()) {
				inRecycle._rawCoverage[0][currentMove.getIndex()] = DEFINITELY_SERVICED;
			}
		}
	}

	protected void calculateCoverageFirstChoice(DecisionState inState, BasicAhtResults inRecycle) {
		List<IExpWorker>[] firstChoices = inRecycle._choices[0];

		for (int i = 0; i < _workerCount; i++) {
			AhtActionsDv dv = (AhtActionsDv) inState.get(i);
			List<IDispatchAction> actions = dv.getActions();
			if (!actions.isEmpty()) {
				IExpWorker worker = dv.getWorker();
				IDispatchAction action = actions.get(0);
				IExpMove move = action.getRelatedMove();
				// Only each worker's first action is recorded as a first choice.
				firstChoices[move.getIndex()].add(worker);
			}
		}

		double[][] moveCoverage = inRecycle._rawCoverage;

		for (int i = 0; i < _moveCount; i++) {
			// A move a worker is already on is fully covered at stage 1, whatever the first
			// choices are.
			if (moveCoverage[0][i] > 0) {
				moveCoverage[1][i] = DEFINITELY_SERVICED;
			} else {
				List<IExpWorker> workers = firstChoices[i];
				if (workers.isEmpty()) {
					// With no first-choice workers, the move keeps its stage 0 value, which here
					// is NOT_SERVICED.
					moveCoverage[1][i] = moveCoverage[0][i];
				} else if (workers.size() == 1) {
					moveCoverage[1][i] = workers.get(0).getAvailability();
				} else {
					// Coverage is the chance that at least one worker is available, 1 minus the
					// product of (1 - availability). Availabilities 0.5 and 0.6 give 1 - 0.5 * 0.4
					// = 0.8.
					double negate = 1d;
					for (IExpWorker w : workers) {
						negate *= 1 - w.getAvailability();
					}

					moveCoverage[1][i] = 1 - negate;
				}
			}
		}
	}

	protected void calculateCoverageSecondChoice(DecisionState inState, BasicAhtResults inRecycle) {
		List<IExpWorker>[] firstChoices = inRecycle._choices[0];
		List<IExpWorker>[] secondChoices = inRecycle._choices[1];

		for (int i = 0; i < _workerCount; ++i) {
			AhtActionsDv dv = (AhtActionsDv) inState.get(i);
			List<IDispatchAction> actions = dv.getActions();
			// Only workers with at least two actions contribute a second choice.
			if (actions.size() > 1) {
				IExpWorker worker = dv.getWorker();
				IDispatchAction action = actions.get(1);
				IExpMove move = action.getRelatedMove();
				secondChoices[move.getIndex()].add(worker);
			}
		}

		double[][] moveCoverage = inRecycle._rawCoverage;

		for (int i = 0; i < _moveCount; ++i) {
			double primaryCoverage = moveCoverage[1][i];
			List<IExpWorker> secondChoiceWorkers = secondChoices[i];
			if (secondChoiceWorkers.isEmpty()) {
				moveCoverage[2][i] = primaryCoverage;
			} else {
				// Starts from the chance that stage 1 missed the move. A move already held has
				// stage 1 coverage 1, so negate is 0 and the move stays at 1.
				double negate = 1 - primaryCoverage;
				for (IExpWorker worker : secondChoiceWorkers) {
					// the worker assumes we didn't get to the move.
					// so, who are the other possible workers for that move?

					AhtActionsDv dv = (AhtActionsDv) inState.get(worker.getIndex());
					// The worker's own first-choice move; looking it up by worker.getIndex()
					// requires that index to match the worker's position in the state.
					int otherMoveIndex = dv.getActions().get(0).getRelatedMove().getIndex();

					int firstChoiceCount = firstChoices[otherMoveIndex].size();
					// The stage 1 coverage of that first move is scaled by (n - 1) / n, where n is
					// its first-choice count. Coverage 0.8 with 2 workers gives 0.4, and a sole
					// first-choice worker gives 0. Primary 0.5 with one such worker at 0.4 gives 1
					// - 0.5 * 0.6 = 0.7.
					double workerAvailablity =
							(moveCoverage[1][otherMoveIndex] * (firstChoiceCount - 1)) / firstChoiceCount;

					negate *= 1 - workerAvailablity;
				}

				moveCoverage[2][i] = 1 - negate;
			}
		}
	}

	/**
	 * Each move adds its final coverage to its queue and priority cell, so a cell holds the sum of
	 * its moves' coverage probabilities.
	 */
	protected void calculateSatisfiedDemand(BasicAhtResults inRecycle) {
		BasicDemandModel satisfied = inRecycle._coveredDemand;
		for (IExpMove move : _problemData.getMoves()) {
			satisfied.incrementDemand(move.getQueue(), move.getPriority(), inRecycle.getCoverage(move));
		}
	}

	/**
	 * Clears the given results to the same empty state as BasicAhtResults.reset.
	 */
	protected void reset(BasicAhtResults inResults) {
		inResults._assignedAhtCount = 0;
		inResults._totalActionCount = 0;

		for (double[] arr : inResults._rawCoverage) {
			Arrays.fill(arr, NOT_SERVICED);
		}

		for (List[] arr : inResults._choices) {
			for (List list : arr) {
				list.clear();
			}
		}

		inResults._coveredDemand.clear();
	}

	/**
	 * There is no incremental update; the results are rebuilt from the whole local state.
	 */
	public void update(Move inMove) {
		inMove.executeMove(_localState);
		build();
	}

	public void rollback(Move inMove) {
		// Restores results by copying rather than rebuilding, which relies on the previous
		// solution's results matching the state from before the move.
		inMove.undoMove(_localState);
		((BasicAhtResults) _localResults).copyValueOf(_previousSolution.getResults());
	}

	public void accept(Move inMove) {

	}
}
