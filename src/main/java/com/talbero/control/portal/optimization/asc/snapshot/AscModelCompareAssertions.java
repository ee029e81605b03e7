package com.talbero.control.portal.optimization.asc.snapshot;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Orientation
 * ============
 *
 * Compare two models and assert that their moves and workers match each other
 */
public class AscModelCompareAssertions extends AssertionCollector {

	/**
	 * The two models under comparison. Model two is the one indexed by key, and model one is the
	 * one looked up against it.
	 */
	private final IAscModel _modelOne;
	private final IAscModel _modelTwo;

	/**
	 * Either model being null fails here, before any assertion runs, rather than as a recorded
	 * assertion failure.
	 */
	public AscModelCompareAssertions(IAscModel inModelOne, IAscModel inModelTwo) {
		if (inModelOne == null || inModelTwo == null) {
			throw new NullPointerException();
		}
		_modelOne = inModelOne;
		_modelTwo = inModelTwo;
	}

	/**
	 * Moves are compared before workers. Each worker key embeds the keys of its assigned moves, so
	 * one move difference can also show up as a worker difference.
	 */
	protected void doAssertProtected() {
		compareMoves();
		compareWorkers();
	}

	protected void compareMoves() {
		LOGGER.debug("comparing moves");

		// first, compare the number of moves we have in each of the models
		assertEquals("incorrect number of moves", _modelOne.getMoves().size(), _modelTwo.getMoves().size());

		// first collect all the moves in the second snapshot
		Map<String, IAscMove> map = new TreeMap<>();
		for (IAscMove move : _modelTwo.getMoves()) {
			String uniqueString = generateMoveUniqueKey(move);
			LOGGER.debug("model 2 " + uniqueString);
			// Map.put returns the earlier move for the same key, so a non-null result means two
			// moves in model two share a key. The later move replaces the earlier one in the map.
			assertNull("key used for this move is not unique " + uniqueString, map.put(uniqueString, move));
		}

		// then make sure all the moves we have in the first snapshot are in the second snapshot
		for (IAscMove move : _modelOne.getMoves()) {
			String uniqueString = generateMoveUniqueKey(move);
			LOGGER.debug("model 1 " + uniqueString);
			// Matching is by key alone and the found move is not examined further, so anything
			// that must match between snapshots has to be part of the key.
			assertNotNull("cannot find a matching move in the second snapshot " + uniqueString, map.get(uniqueString));
		}
	}

	protected void compareWorkers() {
		LOGGER.debug("comparing workers");

		// make sure the metadata of all workers is the same from one snapshot to the next

		// first, compare the number of workers we have in each of the models
		assertEquals("incorrect number of workers", _modelOne.getWorkers().size(), _modelTwo.getWorkers().size());

		// first collect all the workers in the second snapshot
		Map<String, IAscWorker> map = new TreeMap<>();
		for (IAscWorker worker : _modelTwo.getWorkers()) {
			String uniqueString = generateWorkerUniqueKey(worker);
			LOGGER.debug("model 2: " + uniqueString);
			assertNull("key used for this worker is not unique", map.put(uniqueString, worker));
		}

		// then, compare all the workers in the first snapshot to the second
		for (IAscWorker worker : _modelOne.getWorkers()) {
			String uniqueString = generateWorkerUniqueKey(worker);
			LOGGER.debug("model 1: " + uniqueString);
			assertNotNull("cannot find a matching worker in the second snapshot " + uniqueString, map.get(uniqueString));
		}
	}

	/**
	 * Builds a slash-separated key, for example unit U1, horizon H, purpose key P, start bay 3
	 * cell 7, end bay 5 cell 2, worker W1 at sequence 4, operations A then B give
	 * "U1/H/P/3/7/5/2/W1/4/AB".
	 */
	private static String generateMoveUniqueKey(IAscMove inMove) {
		StringBuilder sb = new StringBuilder();

		// move is identified by several characteristics: what unit it is for, what time horizon the move is a part of,
		// what purpose it has and where it starts

		// unit ID
		sb.append(inMove.getUnit().getUnitId());

		// time horizon
		sb.append('/').append(inMove.getTimeHorizon().getName());

		// purpose
		String purpose = inMove.getMovePurpose().getKey();
		// Kept in a local because the purpose also decides below whether the end waypoint is part
		// of the key.
		sb.append('/').append(purpose);

		// start waypoint - bay and cell
		sb.append('/').append(inMove.getStartWaypoint().getCoordinates().getBayIndex());
		sb.append('/').append(inMove.getStartWaypoint().getCoordinates().getCellIndex());

		// end waypoint is only included if the move is not a rehandle
		if (!purpose.equals(WaMovePurposeEnum.REHANDLE.getKey())) {
			// For a rehandle the end waypoint is left out, so two snapshots whose rehandle differs
			// only in its destination still match.
			sb.append('/').append(inMove.getEndWaypoint().getCoordinates().getBayIndex());
			sb.append('/').append(inMove.getEndWaypoint().getCoordinates().getCellIndex());
		} else {
			// but put some empty padding to indicate that the bay and cell index are not there
			sb.append('/');
			// The two bare separators keep the field count equal to the non-rehandle branch, for
			// example "…/3/7///W1/4/…".
			sb.append('/');
		}

		// for assigned moves, indicate what worker this move is assigned to and the move's position within the worker's
		// worklist
		if (inMove.isAssigned()) {
			// Reassigning a move to another worker, or moving it within the worklist, changes its
			// key and makes it count as missing.
			sb.append('/').append(inMove.getAssignedWorker().getNameKey());
			sb.append('/').append(inMove.getAssignedSequence());
		} else {
			// moves can be unassigned and we don't want the missing value for this to be empty
			sb.append('/').append("unassigned");
		}

		// create a single string out of various operations for this move
		sb.append('/');
		// Operation names are joined with no separator, so the order of the workflow is part of
		// the key.
		for (IAscOperationType operation : inMove.getMoveWorkflow()) {
			sb.append(operation.getNameKey());
		}

		// and that is it
		return sb.toString();
	}

	/**
	 * The key is the worker name, its job step state, the keys of its assigned moves in list
	 * order, and then its block ranges ordered by block name.
	 */
	private static String generateWorkerUniqueKey(IAscWorker inWorker) {
		StringBuilder sb = new StringBuilder();

		// what worker it is by name
		sb.append(inWorker.getNameKey());

		// worker state
		sb.append('/').append(inWorker.getJobStepState());

		// moves assigned to this worker
		for (IAscMove move : inWorker.getAssignedMoves()) {
			// Assigned moves are taken in the order given, so the same moves in a different order
			// give a different worker key.
			sb.append('/').append(generateMoveUniqueKey(move));
		}

		// blocks assigned to this worker sorted by their names
		Comparator<IAscBlockRange> rangeComparator = new Comparator<IAscBlockRange>() {
			@Override
			public int compare(IAscBlockRange inRange1, IAscBlockRange inRange2) {
				// The TreeSet uses this comparator for equality, so two ranges with the same block
				// name count as one and only the first one added is kept.
				return inRange1.getBlockName().compareTo(inRange2.getBlockName());
			}
		};
		// need to sort block ranges in some order to prevent false errors where the same set of blocks
		// is present in a different order in the two different snapshots
		Set<IAscBlockRange> sortedRanges = new TreeSet<>(rangeComparator);
		// now add all the ranges to the list of the sorted ranges
		sortedRanges.addAll(inWorker.getRanges());
		// having achieved that, we can do a single loop through the list of sorted ranges and get predictable results
		for (IAscBlockRange range : sortedRanges) {
			// Each range adds five fields: the block name, then the first and last bay and cell.
			sb.append('/').append(range.getBlockName());
			sb.append('/').append(range.getFirstBayIndex());
			sb.append('/').append(range.getFirstCellIndex());
			sb.append('/').append(range.getLastBayIndex());
			sb.append('/').append(range.getLastCellIndex());
		}

		// and that is it
		return sb.toString();
	}

	private static final Logger LOGGER = Logger.getLogger(AscModelCompareAssertions.class);
}
