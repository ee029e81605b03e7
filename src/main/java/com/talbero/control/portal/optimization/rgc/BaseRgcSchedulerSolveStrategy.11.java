package com.talbero.control.portal.optimization.rgc;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.BizFailure;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {

	protected IRgcSchedulerConfigurationProvider _configProvider;
	protected IRgcSchedulerSolverModel _solverModel;
	protected IRgcSchedulerFeasibleMoveView _feasibleMoveView;
	private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);
	protected final List<RgcStatus> _rgcList = new ArrayList<RgcStatus>();
	protected IRgcResultsModelCalculator _resultsModelCalculator;
	/**
	 * Maps railcar and platform id to the set of workers eligible for that platform.
	 */
	protected final Table<String, Long, Set<IRgcWorker>> _mapOfEligibleWorkersPerPlatform = HashBasedTable.create();
	/**
	 * Holds the last [rowStart, rowEnd] that passed the allocation check, for each active RGC.
	 */
	protected final Map<RgcStatus, ArrayList<Integer>> _lastFeasibleAssignment = new HashMap<RgcStatus, ArrayList<Integer>>();
	protected final Map<Serializable, ArrayList<IRgcMove>> _emtSortedLockedMoveList = new HashMap<Serializable, ArrayList<IRgcMove>>();
	protected boolean _enforcePriority;
	protected int[] _tctNonPriorityMoveCount;

	/**
	 * If possible, add extra moves to the schedule to satisfy minimum TCT
	 * workloads.
	 */
	protected void addSlackMovesToSchedule() {
		List<IRgcMove> newMoves = new ArrayList<IRgcMove>();
		List<RgcStatus> activeRgcList = getActiveRgcList();

		// The skip sets are computed once from the sequenced moves. Slack moves go into newMoves,
		// so they never change these sets.
		Map<RgcStatus, Set<Integer>> rowsToSkip = findRowsOutofSequence(activeRgcList);
		// Move types are filled in enum order from a shared budget: each type starts with the
		// slack the previous type left behind.
		for (RgcMoveType moveType : RgcMoveType.values()) {
			if (moveType == RgcMoveType.NONE) {
				break; // there are no more move types after NONE
			}
			for (RgcStatus rgc : activeRgcList) {
				List<IRgcMove> scheduledMoves = rgc.getSequencedMoveList();
				Set<Integer> skipRows = rowsToSkip.get(rgc);
				if (scheduledMoves.isEmpty() || rgc.getTctSlackTime() <= _configProvider.getMinTctSlackTime()) {
					continue;
				}

				int moveIndex = scheduledMoves.size() - 1;
				IRgcMove lastMove = scheduledMoves.get(moveIndex);
				RgcCompositeMoveData lastMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(lastMove);
				int rowIdx = lastMoveData.getRowIndex();
				double slack = rgc.getTctSlackTime();

				// work in the same direction as previous moves
				while (slack > _configProvider.getMinTctSlackTime() && rowIdx >= 0) {
					if (!skipRows.contains(rowIdx)) {
						slack = addSlackMovesInRow(rowIdx, slack, moveType, rgc, newMoves);
					}
					rowIdx = getNextSlackRow(rowIdx, rgc, true);
				}

				// now start at the end/front
				rowIdx = rgc.isMovingForward() ? rgc.getRowStart() : rgc.getRowEnd();
				while (slack > _configProvider.getMinTctSlackTime() && rowIdx >= 0) {
					slack = addSlackMovesInRow(rowIdx, slack, moveType, rgc, newMoves);
					rowIdx = getNextSlackRow(rowIdx, rgc, false);
				}
				// The remaining slack is stored so that the next move type starts from it.
				rgc.setTctSlackTime(slack);
			}
		}

		// tag new moves
		for (IRgcMove move : newMoves) {
			if (!move.isPriority() && !move.isLocked()) {
				RgcCompositeMoveData moveData = _solverModel.getMoveMatrix().lookupCompositeMove(move);
				if (moveData != null) {
					moveData.setTctSlackMove(true);
				}
			}
		}
	}

	/**
	 * Builds, for each RGC, the rows that the first slack pass must skip. Walking the sequence
	 * backward from the last move, the set holds the last move's row, plus the rows of the first
	 * move found going against the RGC's direction and every move before it. Example: a forward
	 * RGC with rows [4,2,3,5] gives {5,4}. An empty sequence gives an empty set. Every RGC in the
	 * list gets an entry, so callers can read the set without a null check.
	 */
	protected Map<RgcStatus, Set<Integer>> findRowsOutofSequence(@NotNull List<RgcStatus> inRgcList) {
		Map<RgcStatus, Set<Integer>> retMap = new HashMap<RgcStatus, Set<Integer>>();
		for (RgcStatus rgc : inRgcList) {
			Set<Integer> newList = new HashSet<Integer>();
			retMap.put(rgc, newList);
			List<IRgcMove> moveList = rgc.getSequencedMoveList();
			if (moveList.isEmpty()) {
				continue;
			}
			int index = rgc.getSequencedMoveList().size() - 1;
			RgcCompositeMoveData prevData =
				_solverModel.getMoveMatrix().lookupCompositeMove(moveList.get(index));
			newList.add(prevData.getRowIndex());
			--index;
			while (index >= 0) {
				RgcCompositeMoveData moveData =
					_solverModel.getMoveMatrix().lookupCompositeMove(
						moveList.get(index));
				if (rgcChangedDireciton(rgc, prevData, moveData)) {
					break;
				}
				prevData = moveData;
				--index;
			}
			int ind = index;
			while (ind >= 0) {
				RgcCompositeMoveData moveData =
					_solverModel.getMoveMatrix().lookupCompositeMove(
						moveList.get(ind));
				newList.add(moveData.getRowIndex());
				--ind;
			}

		}
		return retMap;
	}

	/**
	 * did I change direction on this move?
	 */
	protected boolean rgcChangedDireciton(RgcStatus inRgc, RgcCompositeMoveData inPrevData,
										  RgcCompositeMoveData inMoveData) {
		// A null on either side counts as no change. Equal rows are also not a change.
		if (inMoveData != null && inPrevData != null) {
			if (inRgc.isMovingForward()) {
				// am I going backward now?
				if (inMoveData.getRowIndex() > inPrevData.getRowIndex()) {
					return true;
				}
			} else { // am I going forward now?
				if (inMoveData.getRowIndex() < inPrevData.getRowIndex()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Scan the grid row for TCT slack moves.
	 */
	protected double addSlackMovesInRow(int inRowIdx, double inSlackTime,
										RgcMoveType inMoveType, RgcStatus inRgc, List<IRgcMove> inNewMoves) {
		double slack = inSlackTime;
		int colIdx = 0;
		while (colIdx < _solverModel.getNumTracks() && slack > _configProvider.getMinTctSlackTime()) {
			RgcCompositeMoveData candidateMove = _feasibleMoveView.getFeasibleMove(inRowIdx, colIdx);
			if (candidateMove != null &&
				candidateMove.getMoveType() == inMoveType &&
				!candidateMove.isTwin() &&
				inRgc.isLeveledOffMove(inMoveType, null, candidateMove)) {
				// Cost is the change in the RGC's current time across updateRgcPositionForMove.
				double moveTime = computeMoveTime(inRgc, candidateMove);
				double newSlack = slack - moveTime;
				// A move that does not fit is skipped, but later columns are still tried. Example:
				// with slack 300 and a minimum of 60, moves of 120 and 150 leave 30. That is
				// allowed because it is at least 0, and the scan then stops because 30 is not
				// above 60.
				if (newSlack >= 0) {
					addSlackMove(inRgc, candidateMove, inNewMoves);
					slack = newSlack;
					LOGGER.debug(inRgc.getLoggingLabel() + ", adding TCT slack move " + candidateMove.getFirstMove().getNameKey() +
						" moveType: " + inMoveType + " at row: " + inRowIdx + " col: " + candidateMove.getColIdx() +
						" move time: " + moveTime + " remaining slack: " + slack);
				}
			}

			++colIdx;
		}
		return slack;
	}

	/**
	 * Add the move to the schedule
	 */
	protected void addSlackMove(RgcStatus inRgc, RgcCompositeMoveData inRgcCompositeMove, List<IRgcMove> inNewMoves) {
		IRgcMove theMove = inRgcCompositeMove.getFirstMove();

		// add the move to the schedule list
		inNewMoves.add(theMove);

		// keep this train's worklist in sync
		IRgcTrain theTrain = theMove.getRailcar().getTrain();
		IRgcRailTrack theRailTrack = theMove.getRailcar().getRailTrack();
		inRgc.decrementRemainingMovesPerTrain(inRgcCompositeMove.getMoveType(), theTrain, theRailTrack);


		// mark it as scheduled, so that it won't be considered as a possibility again
		inRgcCompositeMove.markMoveAsScheduled();

		// update feasible move matrix to skip this move
		_feasibleMoveView.goToNextFeasibleMove(inRgcCompositeMove.getRowIndex(), inRgcCompositeMove.getColIdx());
		// The counter is indexed by the RGC's position in _rgcList.
		_tctNonPriorityMoveCount[_rgcList.indexOf(inRgc)]++;
	}

	/**
	 * Get the next row to visit during slack distribution
	 */
	protected int getNextSlackRow(int inCurrentRow, RgcStatus inRgc, boolean inChangeDirection) {
		int newRow;

		if (inRgc.isMovingForward()) {
			if (inChangeDirection) {
				newRow = inCurrentRow == inRgc.getRowStart() ? -1 : inCurrentRow - 1;
			} else {
				newRow = inCurrentRow == inRgc.getRowEnd() ? -1 : inCurrentRow + 1;
			}
		} else {
			if (inChangeDirection) {
				newRow = inCurrentRow == inRgc.getRowEnd() ? -1 : inCurrentRow + 1;
			} else {
				newRow = inCurrentRow == inRgc.getRowStart() ? -1 : inCurrentRow - 1;
			}
		}

		return newRow;
	}

	/**
	 * Compute the approximate time to perform this move
	 */
	protected double computeMoveTime(RgcStatus inRgc, RgcCompositeMoveData inMoveData) {
		IRgcMove rgcMove = inMoveData.getFirstMove();
		double startTime = inRgc.getCurrentTime();
		updateRgcPositionForMove(inRgc, rgcMove, false);
		return inRgc.getCurrentTime() - startTime;
	}

	protected void logSolverResults() {
		LOGGER.debug("*** Logging Solver scheduling results...");
		for (RgcStatus rgc : _rgcList) {
			IRgcWorker worker = rgc.getWorker();
			if (worker == null) {
				continue;
			}
			LOGGER.debug("RGC: " + worker.getNameKey() + " number of assigned moves: " + rgc.getSequencedMoveList().size() + " current Time = " + rgc.getCurrentTime());
		}

		LOGGER.debug("Index,Move,RGC,Track,Priority,Locked,Ongoing,Row,Col,Move Type");
		for (RgcStatus rgc : _rgcList) {
			int moveNum = 0;
			for (IRgcMove move : rgc.getSequencedMoveList()) {
				moveNum++;
				RgcCompositeMoveData moveData = _solverModel.getMoveMatrix().lookupCompositeMove(move);
				String rowIdx, colIdx, moveType;
				if (moveData != null) {
					rowIdx = Integer.toString(moveData.getRowIndex());
					colIdx = Integer.toString(moveData.getColIdx());
					moveType = moveData.getMoveType().toString();
				} else {
					rowIdx = "";
					colIdx = "";
					moveType = "";
				}
				LOGGER.debug(moveNum + "," + move.getNameKey() + "," + rgc.getWorker().getNameKey() + ","
					+ move.getRailcar().getRailTrack().getRailTrackName() + "," + move.isPriority() + "," + move.isLocked()
					+ "," + move.isMoveInProgress() + "," + rowIdx + "," + colIdx + "," + moveType);
			}
		}
	}

	protected void logSchedulerResult() {
		LOGGER.debug("*** Logging Final schedule...");
		for (RgcStatus rgc : _rgcList) {
			IRgcWorker worker = rgc.getWorker();
			if (worker == null) {
				continue;
			}
			Date endTime = new Date();
			// Finish time is in seconds from the snapshot. Example: 90.6 rounds to 91 and adds
			// 91000 ms.
			endTime.setTime(getRgcModel().getSnapshotTime().getTime() + Math.round(rgc.getFinishTime()) * 1000L);

			// Unavailable RGCs are reported with zero moves.
			int nMoves = rgc.isAvailable() ? worker.getAssignedMoves().size() : 0;
			LOGGER.debug(rgc.getLoggingLabel() + " number of assigned moves: " + nMoves + " Finish Time: " + endTime);
			if (getRgcModel().solveForPriorityMoves() && !getRgcModel().isHighPriorityMoves()) {
				Date lastPriorityTime = new Date();
				lastPriorityTime.setTime(getRgcModel().getSnapshotTime().getTime() + Math.round(rgc.getLastPriorityMoveEmt()) * 1000L);
				double tctTargetTime = (Double) getRgcModel().getOptionalProperty("TargetCompletionTime");
				boolean printTctSlack = false;
				// A negative value means the last priority move ends after the target.
				double tctSlackTime = tctTargetTime - rgc.getLastPriorityMoveEmt();
				printTctSlack = true;
				LOGGER.debug(rgc.getLoggingLabel() + " Last Priority Move Time: " + lastPriorityTime +
					( printTctSlack ? " TCT Slack: " + tctSlackTime : "") + " Non Priority moves added: "
					+ _tctNonPriorityMoveCount[_rgcList.indexOf(rgc)]);
			}
		}

		// The formatter is created per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		LOGGER.debug("Key String,Seq #,WQ Name,Move,EMT,RGC,Track,WQ Order,WI Seq,Priority,Locked,Ongoing,Row,Col,Move Type,Held,InTz");
		for (RgcStatus rgc : _rgcList) {
			if (!rgc.isAvailable()) {
				continue;
			}
			int seqNum = 0;
			// Sorting a copy leaves the worker's own assigned move list in its original order.
			ArrayList<IRgcMove> moves = new ArrayList<IRgcMove>(rgc.getWorker().getAssignedMoves());
			Collections.sort(moves, new RgcMoveEmtComparator());
			String workerName = rgc.getWorker() != null ? rgc.getWorker().getNameKey() : "";

			for (IRgcMove move : moves) {
				RgcCompositeMoveData moveData = _solverModel.getMoveMatrix().lookupCompositeMove(move);
				String emtString = move.getEstimatedMoveTime() != null ? dateFormat.format(move.getEstimatedMoveTime()) : "";
				seqNum++;
				String rowIdx, colIdx, moveType;
				if (moveData != null) {
					rowIdx = Integer.toString(moveData.getRowIndex());
					colIdx = Integer.toString(moveData.getColIdx());
					moveType = moveData.getMoveType().toString();
				} else {
					rowIdx = "";
					colIdx = "";
					moveType = "";
				}
				String trackName;
				// a move without railcar or track is logged as an error instead of failing
				if (move.getRailcar() != null && move.getRailcar().getRailTrack() != null) {
					trackName = move.getRailcar().getRailTrack().getRailTrackName();
				} else {
					trackName = "Error";
					LOGGER.error("Null car or track for " + move);
				}
				// The last column is true for an inbound move whose unit is in the transfer zone,
				// or an outbound move whose chassis is in the rail transfer zone.
				LOGGER.debug("RGCOutput," + seqNum + "," + move.getWqName() + "," + move.getNameKey() + "," + emtString + "," + workerName + "," + trackName
					+ "," + move.getWqOrder() + "," + move.getWiSequence() + "," + move.isPriority() +
					"," + move.isLocked() + "," + move.isMoveInProgress() + "," + rowIdx + "," + colIdx + "," + moveType + "," + move.isMoveOnHold()
					+ "," + ((move.getUnit().isUnitInTransferZone() && move.isInboundMove()) || (move.isOutboundMove() && move.isChassisInRailTz())));
			}
		}
	}

	protected boolean scheduleMoves(boolean inUseOnlyPriorityMoves, boolean inResetRgcPositions) {
		// Returns false and leaves the schedule untouched when nothing is schedulable.
		int numMovesToSchedule = _solverModel.getMoveMatrix().setSchedulableMoves(inUseOnlyPriorityMoves);
		String moveType = inUseOnlyPriorityMoves ? "Priority moves " : "all moves ";
		if (numMovesToSchedule == 0) {
			LOGGER.info("Scheduling for " + moveType + " No unscheduled eligible moves were found.");
			return false;
		}
		LOGGER.info("Scheduling for " + moveType + " - Number of moves = " + numMovesToSchedule);

		// Recompute the work per row and per train
		initializeWorkPerRow();
		initializeWorkPerTrain();

		// Re-create the schedule
		createSchedule(inUseOnlyPriorityMoves, inResetRgcPositions);

		if (LOGGER.isDebugEnabled()) {
			logSolverResults();
		}
		return true;
	}

	protected void createSchedule(boolean inEnforcePriority, boolean inResetRgcPositions) {
		_enforcePriority = inEnforcePriority;
		checkCheCoverage();
		throwOutAnyMovesNotPossibleDueToCheZoneRestrictions();

		if (_rgcList == null || _rgcList.isEmpty()) {
			LOGGER.debug("No Workqueues or no RGCs");
		} else {
			computeWork(_solverModel);
		}
		if (!isProblemFeasible()) {
			LOGGER.error("Problem is not feasible due to some combination of che zone and minimum separation definitions");
			throw BizFailure.create("Infeasible problem specified.  There are too many rgcs and not enough total che span to guarantee minimum separation distance.");
		}

		performCrudeAssignment();

		for (RgcStatus rgc : _rgcList) {
			// An RGC left without a start or end row is taken out of service and its locked moves
			// are cleared.
			if ((rgc.getRowStart() == -1 || rgc.getRowEnd() == -1) && rgc.isAvailable()) {    // Deactivate
				if (!_emtSortedLockedMoveList.get(rgc.getWorker().getGkey()).isEmpty()) {
					LOGGER.error(rgc.getLoggingLabel() + " with locked moves should not get deactivated");
				}
				rgc.deactivate();
				clearLockedMovesOfDeactivatedRgc(rgc);
			}
			LOGGER.info("Initial Assignments: " + rgc.getLoggingLabel() + " availability: " + rgc.isAvailable() + " start row: " + rgc.getRowStart() + " end row: " + rgc.getRowEnd());
			rgc.setCurrentState(RgcStatus.CURRENTRGCACTION.STOPPED);
		}

		// The rows that survive this check become the fallback snapshot that
		// revertToLastFeasibleAssignment restores.
		if (!isAllocationFeasible("after crudeAssignment()")) {
			throw BizFailure.create("Infeasible allocation");
		}

		List<RgcStatus> activeRgcList = getActiveRgcList();
		for (RgcStatus rgc : activeRgcList) {
			ArrayList<Integer> feasibleStartAndEndRows = new ArrayList<Integer>();
			feasibleStartAndEndRows.add(rgc.getRowStart());
			feasibleStartAndEndRows.add(rgc.getRowEnd());
			_lastFeasibleAssignment.put(rgc, feasibleStartAndEndRows);
		}

		LOGGER.debug("Done initializing data");

		// A validation failure is only logged, and scheduling continues.
		if (!validateInput()) {
			LOGGER.debug("Bad data!");
		}

		balanceAllocations();
		for (RgcStatus rgc : _rgcList) {
			LOGGER.info("Balancing Assignments: " + rgc.getLoggingLabel() + " availability: " + rgc.isAvailable() + " start row: " + rgc.getRowStart() + " end row: " + rgc.getRowEnd());
		}
		if (!isAllocationFeasible("after balancing")) {
			revertToLastFeasibleAssignment();
		} else {
			// The snapshot is refreshed after balancing succeeds, so a failed rebalance reverts to
			// the balanced rows and not the crude ones.
			for (RgcStatus rgc : activeRgcList) {
				ArrayList<Integer> feasibleStartAndEndRows = new ArrayList<Integer>();
				feasibleStartAndEndRows.add(rgc.getRowStart());
				feasibleStartAndEndRows.add(rgc.getRowEnd());
				_lastFeasibleAssignment.put(rgc, feasibleStartAndEndRows);
			}
			rebalanceAllocation();
			for (RgcStatus rgc : _rgcList) {
				LOGGER.info("Rebalanced Assignments: " + rgc.getLoggingLabel() + " availability: " + rgc.isAvailable() +
					" start row: " + rgc.getRowStart() + " end row: " + rgc.getRowEnd() + " start row boundary indices: "
					+ rgc.getStartRowBoundaryIndices() + " end row boundary indices: " + rgc.getEndRowBoundaryIndices());
			}
			if (!isAllocationFeasible("after rebalancing")) {
				revertToLastFeasibleAssignment();
			}
		}

		roundToPlatforms();
		for (RgcStatus rgc : _rgcList) {
			rgc.setWorkZoneStartEndRowAfterRounding();
			LOGGER.info(rgc.getLoggingLabel() + " availability: " + rgc.isAvailable() + " start row: " + rgc.getRowStart() + " end row: " + rgc.getRowEnd() + " start row boundary indices: "
				+ rgc.getStartRowBoundaryIndices() + " end row boundary indices: " + rgc.getEndRowBoundaryIndices());
		}
		// Unlike the earlier checks, a failure after rounding throws without reverting.
		if (!isAllocationFeasible("after rounding to platforms")) {
			throw BizFailure.create("Infeasible allocation");
		}

		// The feasible view is built only after the row ranges are final, because slack filling
		// reads from it.
		_feasibleMoveView.initializeFeasibleView();

		evaluateScheduleAndDetectCollisions(inResetRgcPositions);
	}

	/**
	 * This always throws after restoring the active RGCs' saved start and end rows, so no caller
	 * continues past it.
	 */
	protected void revertToLastFeasibleAssignment() {
		LOGGER.debug("Reverting to last feasible allocation.");
		List<RgcStatus> activeRgcList = getActiveRgcList();

		for (RgcStatus rgc : activeRgcList) {
			List<Integer> lastFeasibleRowStartAndEnd = _lastFeasibleAssignment.get(rgc);
			rgc.setRowStart(lastFeasibleRowStartAndEnd.get(0));
			rgc.setRowEnd(lastFeasibleRowStartAndEnd.get(1));
		}
		throw BizFailure.create("Infeasible allocation");
	}

	/**
	 * Hands the moves and RGCs to the results model calculator to populate the results model.
	 */
	protected void populateResultsModel(@Nullable List<RgcCompositeMoveData> inMoves, @Nullable List<RgcStatus> inRgcList) {
		_resultsModelCalculator.populateModel(_solverModel.getOriginalRgcModel(), inMoves, inRgcList);
	}

	/**
	 * The set is created on the first worker for a cell. A repeated worker is kept only once.
	 */
	protected void addToMapOfEligibleWorkersPerPlatform(String inRailcar, Long inPlatformId, IRgcWorker inWorker) {
		if (_mapOfEligibleWorkersPerPlatform.contains(inRailcar, inPlatformId)) {
			(_mapOfEligibleWorkersPerPlatform.get(inRailcar, inPlatformId)).add(inWorker);
		} else {
			//set of eligible workers for a given platform doesn't exist
			Set<IRgcWorker> setOfWorkers = new HashSet<IRgcWorker>();
			setOfWorkers.add(inWorker);
			_mapOfEligibleWorkersPerPlatform.put(inRailcar, inPlatformId, setOfWorkers);
		}
	}
}
