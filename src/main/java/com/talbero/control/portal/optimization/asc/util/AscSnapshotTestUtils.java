/*
 * Static helpers that tests use to edit an IAscModel snapshot in place. They unassign workers'
 * moves, delete moves while detaching them from worker, unit, move steps and time bucket, and
 * reorder or remove workers. They also find moves by unit id. addFillerUnits builds a fresh
 * AscOccupancyHelper to find free slots beneath occupied ones, then adds a unit and waypoint for
 * each slot. The private constructor stops the class from being instantiated.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.google.common.base.Predicate;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.BasicAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscSnapshotTestUtils {
	/**
	 * Class name of the solve completion event of the ASC ID problem.
	 */
	public static final String ASC_ID_PROBLEM_SOLUTION = AscSolveCompletionEvent.class.getName();

	private AscSnapshotTestUtils() {}

	/**
	 * Every worker is unassigned at the model's snapshot time.
	 */
	public static void unassignSnapshotWorkers(IAscModel inModel) {
		Date startTime = inModel.getSnapshotTime();
		for(IAscWorker w :  inModel.getWorkers()) {
			unassignSnapshotWorker(w, startTime);
		}
	}

	public static void unassignSnapshotWorker(IAscWorker inWorker, Date inStartTime) {
		inWorker.getMutator().unassignAllMoves(inStartTime);
	}

	public static void unassignAllButCurrentMove(IAscModel inModel) {
		for(IAscWorker w :  inModel.getWorkers()) {
			w.getMutator().unassignAllButCurrentMove();
		}
	}

	/**
	 * The move is detached from its worker, unit, move steps and bucket before it leaves the
	 * model's move set. Unassigning only happens when the move is assigned, and the bucket step is
	 * skipped when the move has no current bucket.
	 */
	public static void deleteMove(IAscMove inMove, IAscModel inModel) {
		if (inMove.isAssigned()) {
			Date snapshotTime = inModel.getSnapshotTime();
			IAscWorker myWorker = inMove.getAssignedWorker();
			myWorker.getMutator().unassignMove(inMove, snapshotTime);
		}

		IAscUnit unit = inMove.getUnit();
		unit.getMutator().deleteMove(inMove);

		for(IAscMoveStep moveStep : inMove.getMoveSteps()) {
			inModel.getMoveSteps().remove(moveStep);
		}

		IAscTimeBucket bucket = inMove.getCurrentBucket();
		if (bucket != null) {
			bucket.getMutator().removeMove(inMove);
		}

		inModel.getMoves().remove(inMove);
	}

	public static void deleteAllMoves(IAscModel inModel) {
		// Iterates a copy because deleteMove removes each move from the model's own move set.
		for(IAscMove move : new ArrayList<>(inModel.getMoves().getCollection())) {
			deleteMove(move, inModel);
		}
	}

	public static void reverseWorkers(IAscModel inModel) {
		IndexSet<IAscWorker> workers = inModel.getWorkers();
		// The worker set is cleared and refilled from a reversed copy, which rebuilds it in the
		// opposite order of its collection.
		List<IAscWorker> reversedList = new LinkedList<IAscWorker>(workers.getCollection());
		Collections.reverse(reversedList);

		workers.clear();
		workers.addAll(reversedList);
	}

	public static void deleteAllMovesExcept(IAscModel inModel, Predicate<IAscMove> inMovesToKeep) {
		// Works on a copy of the moves, since deleteMove changes the model's move set. Moves for
		// which the predicate returns false are deleted.
		List<IAscMove> moves = new ArrayList<>(inModel.getMoves().getCollection());
		for (IAscMove move : moves) {
			if (!inMovesToKeep.apply(move)) {
				deleteMove(move, inModel);
			}
		}
	}

	/**
	 * Shared across calls, so filler ids never repeat within one run. The first id uses 100001.
	 */
	private static final AtomicLong UNIT_COUNTER = new AtomicLong(100000L);

	/**
	 * Used by test classes to add units to the free stowage slots that lie below occupied slots,
	 * so that no unit is left floating.
	 */
	public static List<IAscUnit> addFillerUnits(IAscModel inModel) {
		AscOccupancyHelper occupancyHelper = new AscOccupancyHelper(inModel);
		// Filler positions are computed once, before any unit is added, so units created in the
		// loop do not change which slots are filled.
		List<IAscCoordinates> fillCoordinates = occupancyHelper.getFillerPositions();

		List<IAscUnit> fillUnits = new LinkedList<>();

		String blockName = inModel.getBlockName();
		for (IAscCoordinates c : fillCoordinates) {
			// The id is the block name followed by the counter. For a block named "A", the first
			// filler is unit "A100001" with waypoint "Waypoint-A100001", and the unit's numeric
			// key is the same counter value.
			String unitID = blockName + UNIT_COUNTER.incrementAndGet();
			String waypointID = "Waypoint-" + unitID;

			BasicAscWaypoint waypoint = new BasicAscWaypoint(waypointID, waypointID, c);
			BasicAscUnit unit = new BasicAscUnit(UNIT_COUNTER.get(), unitID);
			unit.setLastKnownWaypoint(waypoint);
			// Marks the new slot as OCCUPIED in this local helper only. The helper is dropped when
			// the method returns.
			occupancyHelper.setOccupiedAt(waypoint);

			inModel.getWaypoints().add(waypoint);
			inModel.getUnits().add(unit);

			fillUnits.add(unit);
		}

		LOGGER.info("identified " + fillUnits.size() + " filler units (that will be added below floating units)");
		return fillUnits;
	}

	@Deprecated
	@Nullable
	public static IAscMove findMoveByUnitId(IAscModel inModel, @NotNull String inUnitID) {
		// Returns the first of the unit's moves, or null when no unit has this name key or the
		// unit has no moves.
		IAscUnit unit = inModel.getUnits().findByNameKey(inUnitID);

		if (unit != null) {
			List<IAscMove> moves = unit.getMoves();
			if (!moves.isEmpty()) {
				return moves.get(0);
			}
		}
		return null;
	}

	/**
	 * Scans every move in the model and compares its unit's id. The result is an empty list when
	 * nothing matches.
	 */
	public static List<IAscMove> findAllMovesByUnitId(IAscModel inModel, @NotNull String inUnitID) {
		ArrayList<IAscMove> theMoveList = new ArrayList<>();
		for(IAscMove move : inModel.getMoves()) {
			if (inUnitID.equals(move.getUnit().getUnitId())) {
				theMoveList.add(move);
			}
		}
		return theMoveList;
	}

	public static void removeWorker(IAscWorker inWorker, IAscModel inModel){
	    IndexSet<IAscWorker> workers = inModel.getWorkers();
		// Membership is checked by reference. A worker that is not in the model throws
		// IllegalStateException before any move is unassigned.
		if (!workers.containsReference(inWorker)) {
			throw new IllegalStateException("cannot remove worker");
		}
		// The worker's moves are unassigned at the snapshot time before it leaves the worker set.
		unassignSnapshotWorker(inWorker, inModel.getSnapshotTime());
		workers.remove(inWorker);
	}

	public static void extendCheRange(IAscWorker inWorker, IAscLayout inLayout) {
		// from all blocks
		inWorker.getMutator().setRanges(inLayout.getBlocks());
	}

	public static <T> T copySerializableObject(T inObject) {
		return AscSchedulerUtils.copySerializableObject(inObject);
	}

	private static final Logger LOGGER = Logger.getLogger(AscSnapshotTestUtils.class);

}
