/*
 * Holds one evaluated decision state. It stores per-move coverage probabilities at each stage,
 * which workers picked each move as their first or second choice, the demand covered for each
 * queue and priority, and counts of actions and assigned workers. The builder writes the
 * package-private fields directly, after reset has cleared them. copyValueOf overwrites this
 * instance in place, reusing its arrays and lists, so both instances must have been sized from the
 * same problem data. safeClone allocates fresh arrays and lists instead. deepEquals compares field
 * by field and logs the first mismatch.
 */
package com.talbero.control.rise.aht.search.results;

import com.google.common.collect.Lists;
import com.talbero.control.rise.aht.model.BasicDemandModel;
import com.talbero.control.rise.aht.model.IActionProvider;
import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IExpMove;
import com.talbero.control.rise.aht.model.IExpQueue;
import com.talbero.control.rise.aht.model.IExpWorker;
import com.talbero.control.rise.aht.model.IPriorityLevel;
import com.talbero.optimization.rise.soln.Results;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class BasicAhtResults implements IAhtResults {

	private static final Logger LOGGER = Logger.getLogger(BasicAhtResults.class);

	/**
	 * The rows are maxActions + 1 stages and the columns are moves. Row 0 is coverage from current
	 * moves, row k is coverage after the k-th choices, and the last row is final coverage.
	 */
	@SuppressWarnings({"unchecked"})
	double[][] _rawCoverage;

	/**
	 * _choices[i][j] lists the workers whose (i+1)-th action targets move j.
	 */
	List<IExpWorker>[][] _choices;
	BasicDemandModel _coveredDemand;
	/**
	 * Sum of the action counts of every worker that has at least one action.
	 */
	int _totalActionCount;
	/**
	 * Number of workers with at least one action.
	 */
	int _assignedAhtCount;

	protected BasicAhtResults(IAhtProblemData inData) {
		IActionProvider actionProvider = inData.getActionProvider();
		int nMoves = inData.getMoves().size();
		int maxActions = actionProvider.getMaxActions();

		int maxWorkers = actionProvider.getMaxWorkers();

		_rawCoverage = new double[maxActions + 1][nMoves];

		_choices = new List[maxActions][nMoves];
		for (int i = 0; i < maxActions; i++) {
			for (int j = 0; j < nMoves; j++) {
				// maxWorkers is only the initial capacity and does not cap the list size.
				_choices[i][j] = new ArrayList<>(maxWorkers);
			}
		}

		_coveredDemand = new BasicDemandModel(inData);
	}

	/**
	 * Used only by safeClone, which assigns every field itself.
	 */
	private BasicAhtResults() {
	}

	/**
	 * The probability a move is covered [0,1].
	 */
	public double getCoverage(IExpMove inMove) {
		// Reads the last stage row; with maxActions of 2 that is row 2.
		return _rawCoverage[_rawCoverage.length - 1][inMove.getIndex()];
	}

	@Override
	public double getCoverage(IExpQueue inQueue, IPriorityLevel inLevel) {
		return _coveredDemand.getDemand(inQueue, inLevel);
	}

	@Override
	public int getFirstChoiceCount(IExpMove inMove) {
		return _choices[0][inMove.getIndex()].size();
	}

	@Override
	public int getSecondChoiceCount(IExpMove inMove) {
		// Row 1 exists only when maxActions is at least 2.
		return _choices[1][inMove.getIndex()].size();
	}

	@Override
	public Collection<IExpWorker> getFirstChoiceWorkers(IExpMove inMove) {
		return _choices[0][inMove.getIndex()];
	}

	@Override
	public Collection<IExpWorker> getSecondChoiceWorkers(IExpMove inMove) {
		// Returns the live list, so a later reset or copyValueOf changes what the caller sees.
		return _choices[1][inMove.getIndex()];
	}

	@Override
	public int getTotalActionCount() {
		return _totalActionCount;
	}

	@Override
	public int getAssignedAhtCount() {
		return _assignedAhtCount;
	}


	@Override
	public void copyValueOf(Results inOther) {
		BasicAhtResults o = (BasicAhtResults) inOther;

		_totalActionCount = o._totalActionCount;
		_assignedAhtCount = o._assignedAhtCount;

		for (int i = 0; i < _rawCoverage.length; i++) {
			// Copies only as many values as this row holds, so the other instance's rows must be
			// at least this long.
			System.arraycopy(o._rawCoverage[i], 0, _rawCoverage[i], 0, _rawCoverage[i].length);
		}

		_coveredDemand.copyValueOf(o._coveredDemand);

		for (int i = 0; i < _choices.length; i++) {
			List[] arr  = _choices[i];
			List[] arr2 = o._choices[i];
			for (int j = 0; j < arr.length; j++) {
				List myList = arr[j];
				// The list objects are reused rather than replaced, so collections handed out
				// earlier by the choice getters reflect the copied contents.
				myList.clear();
				myList.addAll(arr2[j]);
			}
		}
	}

	@Override
	public Results safeClone() {
		BasicAhtResults copy = new BasicAhtResults();

		copy._totalActionCount = _totalActionCount;
		copy._assignedAhtCount = _assignedAhtCount;
		copy._coveredDemand = _coveredDemand.safeClone();

		copy._choices = new List[_choices.length][];
		for (int i = 0; i < _choices.length; i++) {
			List[] source = _choices[i];
			List[] target = new List[source.length];
			copy._choices[i] = target;
			for (int j = 0; j < source.length; j++) {
				// New lists are created, but they hold the same worker references.
				target[j] = Lists.newArrayList(source[j]);
			}
		}

		copy._rawCoverage = new double[_rawCoverage.length][];
		for (int i = 0; i < _rawCoverage.length; i++) {
			copy._rawCoverage[i] = Arrays.copyOf(_rawCoverage[i], _rawCoverage[i].length);
		}

		return copy;
	}

	@Override
	public boolean deepEquals(Results inOther) {
		BasicAhtResults o = (BasicAhtResults) inOther;

		if (_totalActionCount != o._totalActionCount) {
			LOGGER.debug("_totalActionCount does not match");
			return false;
		}

		if (_assignedAhtCount != o._assignedAhtCount) {
			LOGGER.debug("_assignedAhtCount does not match");
			return false;
		}

		if (! _coveredDemand.deepEquals(o._coveredDemand)) {
			LOGGER.debug("_coveredDemand does not match");
			return false;
		}

		// Lists are compared with List.equals, so the same workers in a different order count as a
		// mismatch.
		if (! Arrays.deepEquals(_choices, o._choices)) {
			LOGGER.debug("_choices does not match");
			return false;
		}

		if (! Arrays.deepEquals(_rawCoverage, o._rawCoverage)) {
			LOGGER.debug("_rawCoverage does not match");
			return false;
		}

		return true;
	}

	void reset() {
		_assignedAhtCount = 0;
		_totalActionCount = 0;

		for (double[] arr : _rawCoverage) {
			// NOT_SERVICED is 0.0, so every stage starts with no coverage before the builder fills
			// it.
			Arrays.fill(arr, BasicAhtResultsBuilder.NOT_SERVICED);
		}

		for (List[] arr : _choices) {
			for (List list : arr) {
				list.clear();
			}
		}

		_coveredDemand.clear();
	}
}
