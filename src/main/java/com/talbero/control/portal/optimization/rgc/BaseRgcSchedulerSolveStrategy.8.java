package com.talbero.control.portal.optimization.rgc;

import com.google.common.base.Strings;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.BizFailure;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {
	protected IRgcSchedulerConfigurationProvider _configProvider;

	protected IRgcSchedulerSolverModel _solverModel;

	protected boolean[] _assignableRow; // does this row contain moves?   
	protected Serializable[] _lockedRgcForRow; // does this row have to be covered by a specific rgc    
	// Note: this doesn't tell if the move is assigned, it tells if the moved is LOCKED

	protected final List<ArrayList<ArrayList<Double>>> _estimatedMoveTimes = new ArrayList<ArrayList<ArrayList<Double>>>();
	private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);
	protected final List<ArrayList<Double>> _workPerRow = new ArrayList<ArrayList<Double>>();

	protected final List<ArrayList<Double>> _workPerTrack = new ArrayList<ArrayList<Double>>();
	/**
	 * A list of status for each of the RGCs
	 */
	protected final List<RgcStatus> _rgcList = new ArrayList<>();

	/**
	 * The rail alignment engine
	 */
	protected IRailAlignmentCalculator _railAlignmentCalculator;

	protected final Table<String, Long, Set<IRgcWorker>> _mapOfEligibleWorkersPerPlatform = HashBasedTable.create();
	/**
	 * emt sorted list of Locked Moves assigned to the RGC, keyed by the worker gkey
	 */
	protected final Map<Serializable, ArrayList<IRgcMove>> _emtSortedLockedMoveList = new HashMap<Serializable, ArrayList<IRgcMove>>();

/**
	 * Rail cars can cross over platform boundaries, this can result in moves appearing on different RGC rows.  Find the extents of the moves
	 * and extend the RGCs that are covering the rows.
	 * Zone extending can be enabled or disabled in the configuration.
	 */
	protected void resolvePlatformAllocation(String inRailCarId, Long inPlatformId, int inCol, @Nullable RgcStatus inRgcA, @Nullable RgcStatus inRgcB) {
		// At least one neighboring RGC is required to round a platform onto.
		if (inRgcA == null && inRgcB == null) {
			throw BizFailure.create("Attempting to round platforms, but both RGCs are null");
		}
		List<IRgcMove> movesList = _railAlignmentCalculator.getMovesForRailCarPlatformId(inRailCarId, inPlatformId);
		// No moves means no boundary is changed.
		if (movesList == null || movesList.isEmpty()) {
			LOGGER.debug("resolvePlatformAllocation: No moves on platform: " + inPlatformId + " for railcar: " + inRailCarId);
			return;
		}

		boolean thereWillBeSkippedMoves = false;
		boolean isZoneExtendingEnabled = _configProvider.isZoneExtendingEnabled();
		IRgcWorker workerA = null;
		boolean workerAIsEligible = false;
		boolean workerBIsEligible = false;
		IRgcWorker workerB = null;

		if (inRgcA != null) {
			workerA = inRgcA.getWorker();
		}
		if (inRgcB != null) {
			workerB = inRgcB.getWorker();
		}
		if (_mapOfEligibleWorkersPerPlatform.contains(inRailCarId, inPlatformId)) {
			Set<IRgcWorker> setOfEligibleWorkers = _mapOfEligibleWorkersPerPlatform.get(inRailCarId, inPlatformId);
			if (workerA != null && setOfEligibleWorkers.contains(workerA)) {
				workerAIsEligible = true;
			}
			if (workerB != null && setOfEligibleWorkers.contains(workerB)) {
				workerBIsEligible = true;
			}
		} else {
			// With no entry, neither worker becomes eligible. The platform then falls through to
			// the no-one-eligible branch, and both boundaries are pulled off its rows.
			LOGGER.error("Expected to find an eligible worker for railcar: " + inRailCarId + " platform: " + inPlatformId);
		}

		// Moves count as locked to different RGCs when their locks differ by gkey, or when some
		// are locked and others are not. Otherwise every move shares the first move's lock, so
		// that lock stands for the whole platform.
		boolean lockedToDifferentRgcs = checkIfLockedToDifferentRgcs(movesList, inRailCarId, inPlatformId);
		// If the moves are not all locked to the same RGC, remove the lock at the move level.
		IRgcWorker lockedRgcForPlatform = lockedToDifferentRgcs ? null : getLockedRgc(movesList.get(0));
		if (lockedToDifferentRgcs) {
			LOGGER.error("Unlocking moves from above railcar, platform combination:");
			for (IRgcMove theMove : movesList) {
				if (theMove.isLocked()) {
					LOGGER.error("Unlocking move: [" + theMove.getNameKey() + "]");
					theMove.getMutator().setMoveIsLocked(false);
				}
				IRgcWorker rgcWorker = theMove.getAssignedWorker();
				if (rgcWorker != null) {
					// Assumes _emtSortedLockedMoveList has an entry for every assigned worker's
					// gkey. A missing entry throws a NullPointerException.
					_emtSortedLockedMoveList.get(rgcWorker.getGkey()).remove(theMove);
				}
			}
		}

		Boolean isLockedRgcWorkerA = false;
		Boolean isLockedRgcWorkerB = false;
		Boolean isLockedToOtherWorker = false;
		// An RGC lock on the platform makes the other neighbor ineligible. A lock to a worker that
		// is neither A nor B is dropped, and the original eligibility stands.
		if (lockedRgcForPlatform != null) {
			if (lockedRgcForPlatform.equals(workerA)) {
				isLockedRgcWorkerA = true;
			} else if (lockedRgcForPlatform.equals(workerB)) {
				isLockedRgcWorkerB = true;
			} else {
				isLockedToOtherWorker = true;
				LOGGER.error("The moves from the same railcar, platform: [" + inRailCarId + "," + inPlatformId + "both of them are locked to rgc: [" + lockedRgcForPlatform.getNameKey() + "]");
			}
		}

		if (isLockedToOtherWorker) {
			LOGGER.error("Unlocking moves from above railcar, platform combination:");
			for (IRgcMove theMove : movesList) {
				if (theMove.isLocked()) {
					LOGGER.error("Unlocking move: [" + theMove.getNameKey() + "]");
					theMove.getMutator().setMoveIsLocked(false);
				}
				IRgcWorker rgcWorker = theMove.getAssignedWorker();
				if (rgcWorker != null) {
					_emtSortedLockedMoveList.get(rgcWorker.getGkey()).remove(theMove);
				}
			}
		} else if (isLockedRgcWorkerA) {
			workerBIsEligible = false;
		} else if (isLockedRgcWorkerB) {
			workerAIsEligible = false;
		}

		// get the extents of the moves
		int minRow = Integer.MAX_VALUE;
		// movesList is non-empty here, so both extents are always overwritten by real row indices.
		// Every move must have a composite entry in the move matrix.
		int maxRow = Integer.MIN_VALUE + 1;
		for (IRgcMove theMove : movesList) {
			RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(theMove);
			if (compositeMoveData.getRowIndex() < minRow) {
				minRow = compositeMoveData.getRowIndex();
			}
			if (compositeMoveData.getRowIndex() > maxRow) {
				maxRow = compositeMoveData.getRowIndex();
			}
		}
		// Both workers are eligible only if both are non-null, so A and B can be dereferenced
		// here. A is preferred. For moves on rows 12..15, A ends at 15 and B starts at 16. B moves
		// to 16 even when extending is disabled, so any rows between A's current end and 16 are
		// left uncovered.
		if (workerAIsEligible && workerBIsEligible) {
			LOGGER.debug(inRgcA.getLoggingLabel() + " and " + inRgcB.getLoggingLabel() + " are both eligible to be assigned platform: " + inPlatformId + " on railcar " + inRailCarId);

			if (isZoneExtendingEnabled) {
				inRgcA.setEndRowBoundaryIndices(inCol, maxRow);
			} else {
				thereWillBeSkippedMoves = true;
				LOGGER.debug("Zone extending disabled, not extending " + inRgcA.getLoggingLabel() + " forward to cover the whole platform");
			}
			inRgcB.setStartRowBoundaryIndices(inCol, maxRow + 1);
			LOGGER.debug("Preferring " + inRgcA.getLoggingLabel() + " to cover platform: " + inPlatformId + " on railcar " + inRailCarId);
		} else if (workerAIsEligible) {
			if (isZoneExtendingEnabled) {
				inRgcA.setEndRowBoundaryIndices(inCol, maxRow);
			} else {
				thereWillBeSkippedMoves = true;
				LOGGER.debug("Zone extending disabled, not extending " + inRgcA.getLoggingLabel() + " forward to cover the whole platform");
			}
			LOGGER.debug("Only " + inRgcA.getLoggingLabel() + " is eligible to cover platform: " + inPlatformId + " on railcar " + inRailCarId);
			if (inRgcB != null) {
				inRgcB.setStartRowBoundaryIndices(inCol, maxRow + 1);
			} // Without an RGC B, move the start of the next active RGC past the platform.
			else if (getActiveRgcList().indexOf(inRgcA) + 1 < getActiveRgcList().size() &&
					(getActiveRgcList().get(getActiveRgcList().indexOf(inRgcA) + 1).getStartRowBoundaryIndices().get(inCol) < (maxRow + 1))) {
				getActiveRgcList().get(getActiveRgcList().indexOf(inRgcA) + 1).setStartRowBoundaryIndices(inCol, maxRow + 1);
			}
		} else if (workerBIsEligible) {
			if (inRgcA != null) {
				// For moves on rows 12..15, A ends at 11 and B (when extending) starts at 12.
				inRgcA.setEndRowBoundaryIndices(inCol, minRow - 1);
			} else if (getActiveRgcList().indexOf(inRgcB) - 1 >= 0 &&
					(getActiveRgcList().get(getActiveRgcList().indexOf(inRgcB) - 1).getEndRowBoundaryIndices().get(inCol) > (minRow - 1))) {
				getActiveRgcList().get(getActiveRgcList().indexOf(inRgcB) - 1).setEndRowBoundaryIndices(inCol, minRow - 1);
			}
			if (isZoneExtendingEnabled) {
				inRgcB.setStartRowBoundaryIndices(inCol, minRow);
			} else {
				thereWillBeSkippedMoves = true;
				LOGGER.debug("Zone extending disabled, not extending " + inRgcB.getLoggingLabel() + " forward to cover the whole platform");
			}
			LOGGER.debug("Only " + inRgcB.getLoggingLabel() + " is eligible to cover platform: " + inPlatformId + " on railcar " + inRailCarId);
		} else { // No one eligible
			thereWillBeSkippedMoves = true;
			LOGGER.debug("Rounding to platforms results in skipping moves on platform: " + inPlatformId + " on railcar " + inRailCarId);
			if (inRgcA != null) {
				LOGGER.debug(inRgcA.getLoggingLabel() + " is NOT eligible to be assigned platform: " + inPlatformId + " on railcar " + inRailCarId);
				inRgcA.setEndRowBoundaryIndices(inCol, minRow - 1);
			}
			if (inRgcB != null) {
				LOGGER.debug(inRgcB.getLoggingLabel() + " is NOT eligible to be assigned platform: " + inPlatformId + " on railcar " + inRailCarId);
				inRgcB.setStartRowBoundaryIndices(inCol, maxRow + 1);
			}
		}
		if (thereWillBeSkippedMoves) {
			LOGGER.debug("Rounding to platforms results in skipping moves on platform: " + inPlatformId + " on railcar " + inRailCarId);
		}
	}

	/**
	 * Compares every move's locked RGC against the first move's and stops at the first mismatch.
	 * An empty or single-move list returns false.
	 */
	protected boolean checkIfLockedToDifferentRgcs(@NotNull List<IRgcMove> inMovesList, @NotNull String inRailCarId, @NotNull Long inPlatformId) {
		if (inMovesList.isEmpty()) {
			return false;
		}
		boolean lockedToDifferentRgcs = false;
		ListIterator<IRgcMove> iter = inMovesList.listIterator();
		IRgcMove theMove = iter.next();
		IRgcWorker lockedRgcForPlatform = getLockedRgc(theMove);
		while (iter.hasNext() && !lockedToDifferentRgcs) {
			IRgcWorker worker = getLockedRgc(iter.next());
			// Both unlocked counts as agreement.
			if (lockedRgcForPlatform == null && worker == null) {
				continue;
			} else if (lockedRgcForPlatform != null && worker != null) {
				if (!lockedRgcForPlatform.getGkey().equals(worker.getGkey())) {
					LOGGER.error("The moves from the same railcar, platform: [" + inRailCarId + "," + inPlatformId + "] both are locked to different rgcs: [" + lockedRgcForPlatform.getNameKey() + "," + worker.getNameKey() + "]");
					lockedToDifferentRgcs = true;
				}
			} else {
				String workerName = worker == null ? lockedRgcForPlatform.getNameKey() : worker.getNameKey();
				LOGGER.error("The moves from the same railcar, platform: [" + inRailCarId + "," + inPlatformId + "] one of them locked to rgc: [" + workerName + "] , the other is null");
				lockedToDifferentRgcs = true;
			}
		}
		return lockedToDifferentRgcs;
	}

	protected void evaluateScheduleAndDetectCollisions(boolean inResetRgcPositions) {
		long startTimeMs = System.currentTimeMillis();
		propagateRgcs(inResetRgcPositions);
		LOGGER.trace("Propagation time: " + (System.currentTimeMillis() - startTimeMs));
	}

	protected void publishWorkPerRow() throws IOException {
		String outputPath = getOutputPath();
		if (Strings.isNullOrEmpty(outputPath)) {
			return;
		}

		File targetDir = new File(outputPath);
		// An existing non-directory path makes mkdirs fail, so the file is skipped with an error.
		// An empty or null output path skips it silently.
		if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
			LOGGER.error("unable to locate or create directory: " + targetDir);
			return;
		}
		File file = new File(targetDir, "workPerRow.txt");
		try (FileWriter fw = new FileWriter(file.getAbsoluteFile());
			 BufferedWriter bw = new BufferedWriter(fw)) {
			for (ArrayList<Double> row : _workPerRow) {
				for (Double col : row) {
					// One line per move type, with every value followed by ", ", including the
					// last.
					bw.write(col + ", ");
				}
				bw.newLine();
			}
		}
	}
	protected void publishWorkPerTrain() throws IOException {
		String outputPath = getOutputPath();
		if (Strings.isNullOrEmpty(outputPath)) {
			return;
		}

		File targetDir = new File(outputPath);
		if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
			LOGGER.error("unable to locate or create directory: " + targetDir);
			return;
		}
		File file = new File(targetDir, "workPerTrain.txt");
		FileWriter fw = new FileWriter(file.getAbsoluteFile());
		BufferedWriter bw = new BufferedWriter(fw);

		try {
			for (ArrayList<Double> row : _workPerTrack) {
				for (Double col : row) {
					bw.write(col + ", ");
				}
				bw.newLine();
			}
		} finally {
			// Closing the BufferedWriter also closes fw. The second close has no further effect.
			bw.close();
			fw.close();
		}

	}

	protected void publishSchedule(List<ArrayList<Double>> inSchedule, String inFilename) throws IOException {
		String outputPath = getOutputPath();
		if (Strings.isNullOrEmpty(outputPath)) {
			return;
		}

		File targetDir = new File(outputPath);
		if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
			LOGGER.error("unable to locate or create directory: " + targetDir);
			return;
		}
		File file = new File(targetDir, inFilename);
		FileWriter fw = new FileWriter(file);

		BufferedWriter bw = new BufferedWriter(fw);
		try {
			for (ArrayList<Double> row : inSchedule) {
				for (Double col : row) {
					bw.write(col + ", ");
				}
				bw.newLine();
			}
		} finally {
			bw.close();
			fw.close();
		}
	}

	/**
	 * The base accepts all input; subclasses may override it.
	 */
	protected boolean validateInput() {
		return true;
	}

	/**
	 * Initialize a <code>0.0</code> work value for each <code>RgcMoveType</code> and row coordinate.
	 */
	protected void initializeWorkPerRow() {
		// Cleared first so that re-initializing replaces the lists rather than appending to them.
		_workPerRow.clear();
		for (RgcMoveType moveType : RgcMoveType.values()) {
			// Only move types declared before NONE get an entry. The outer list holds one row per
			// such type, in declaration order.
			if (moveType == RgcMoveType.NONE) {
				break;
			}

			ArrayList<Double> tmpList = new ArrayList<>();
			for (int r = 0; r < _solverModel.getNumActiveRows(); r++) {
				tmpList.add(0.0);
			}

			_workPerRow.add(tmpList);
		}

	}

	/**
	 * Initialize a <code>0.0</code> work value for each <code>RgcMoveType</code> and track coordinate.
	 */
	protected void initializeWorkPerTrain() {
		_workPerTrack.clear();
		for(RgcMoveType moveType: RgcMoveType.values()) {
			if(moveType == RgcMoveType.NONE) {
				break;
			}
			ArrayList<Double> tmpList = new ArrayList<>();
			for(int r=0; r < _solverModel.getNumTracks(); r++) {
				tmpList.add(0.0);
			}
			_workPerTrack.add(tmpList);
		}
	}

	/**
	 * Initialize a matrix of EMTs for each <code>RgcMoveType</code>, track, and row coordinate.
	 * The default value assigned is <code>-1.0</code>.
	 */
	protected void initializeEMTs() {
		for(RgcMoveType moveType : RgcMoveType.values()) {
			if(moveType == RgcMoveType.NONE) {
				break;
			}
			ArrayList<ArrayList<Double>> tmpMatrix = new ArrayList<>();
			for(int r=0; r < _solverModel.getNumActiveRows(); r++) {
				ArrayList<Double> tmpList = new ArrayList<>();
				for(int c=0; c < _solverModel.getNumTracks(); c++) {
					tmpList.add(-1.0);
				}
				tmpMatrix.add(tmpList);
			}
			_estimatedMoveTimes.add(tmpMatrix);
		}
	}

	protected void clearLockedData() {
		LOGGER.info("*** Clearing data from lockedRgcRow and emtSortedLockedMoveList");
		// Afterwards every active row is unlocked and assignable. Both arrays must hold at least
		// getNumActiveRows entries.
		for (int i = 0; i < _solverModel.getNumActiveRows(); i++) {
			_lockedRgcForRow[i] = null;
			_assignableRow[i] = true;
		}
		for(RgcStatus rgcStatus : _rgcList) {
			rgcStatus.clearLockedRows();
		}
		clearEmtSortedLockedMoveList();
	}

	protected void clearEmtSortedLockedMoveList () {
		// Lists are cleared but their keys are kept. Assumes an entry exists for every RGC's
		// worker gkey once the map holds anything.
		if(!_emtSortedLockedMoveList.isEmpty()) {
			for(RgcStatus rgcStatus: _rgcList) {
				_emtSortedLockedMoveList.get(rgcStatus.getWorker().getGkey()).clear();
			}
		}
	}

	protected ArrayList<ArrayList<Integer>> copyMatrixIntegerUsingMoveMatrix(List<ArrayList<Integer>> inMatrix,
																			 List<ArrayList<RgcCompositeMoveData>> inMoveMatrix) {
		boolean useMoveMatrix = inMoveMatrix != null;

		ArrayList<ArrayList<Integer>> tmpMatrix = new ArrayList<>();
		for (int rowIdx = 0; rowIdx < _solverModel.getNumActiveRows(); rowIdx++) {
			ArrayList<Integer> tmpRow = new ArrayList<>();
			for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
				int value = inMatrix.get(rowIdx).get(colIdx);
				// Cells with no composite move are copied as 0. Without a move matrix this is a
				// plain copy. The result is a new matrix sized by the solver model's active rows
				// and tracks, and a null Integer in inMatrix fails on unboxing.
				if (useMoveMatrix && inMoveMatrix.get(rowIdx).get(colIdx) == null) {
					value = 0;
				}
				tmpRow.add(value);
			}
			tmpMatrix.add(tmpRow);
		}
		return tmpMatrix;
	}

	protected ArrayList<ArrayList<Integer>> copyMatrixInteger(List<ArrayList<Integer>> inMatrix) {
		return copyMatrixIntegerUsingMoveMatrix(inMatrix, null);
	}

	/**
	 * Do all CHE coverage, and check for errors at once.
	 *
	 * @return the result of the move coverage check
	 */
	protected boolean checkCheCoverage() {
		// The steps run in this order, and only the final move coverage result is returned.
		extendCheZonesIfNecessary();
		checkPlatformCoverage();
		setCheZoneStartEndRows();
		return checkMoveCoverage();
	}

}
