package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.BizFailure;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {
	private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);
	protected final List<RgcStatus> _rgcList = new ArrayList<RgcStatus>();
	protected IRailAlignmentCalculator _railAlignmentCalculator;
	protected IRgcPositionCalculator _positionCalculator;
	protected Map<IRgcWorker, List<Double>> _cheZoneMap;
	protected double[] _proposedLastKnownPositions;
	protected IRgcSchedulerSolverModel _solverModel;
	protected IRgcSchedulerConfigurationProvider _configProvider;
	protected final Map<Serializable, IRgcMove> _latestInProgressMove = new HashMap<Serializable, IRgcMove>();
	protected final Map<Serializable, ArrayList<IRgcMove>> _emtSortedLockedMoveList = new HashMap<Serializable, ArrayList<IRgcMove>>();
	protected Serializable[] _lockedRgcForRow;
	protected boolean _isWiSequenceSolve;
	protected boolean _isRebalanceSolve;

	/**
	 * Locks an active rgc's moves when the move is assigned to it, is in a lockable stage, has an
	 * EMT, and has both distances along track inside its che zone. Its whole row must also be
	 * covered. The set is then cut at the first large EMT gap and topped up with earlier moves.
	 * Finally each row is left to a single rgc.
	 */
	protected void determineLockedMoves() {
		LOGGER.debug("*** Calculating locked moves");
		// Clearing before initializing leaves an empty list for every rgc in _rgcList. The later
		// get(...).remove() calls here, in unLockRow and in clearLockedMovesOfDeactivatedRgc rely
		// on that list being present.
		clearLockedData(); // Clear any data from previous solve pass
		_emtSortedLockedMoveList.clear();
		initializeLockedMoveLists();
		// if it is a RGC rebalance, we don't need to look for locked moves since the last solve
		if (_isRebalanceSolve) {
			// A rebalance returns with empty lists and leaves _latestInProgressMove untouched.
			return;
		}
		lockTopMovesForRgcs();
		// One bucket per active row, indexed by the composite move's row index.
		List<ArrayList<IRgcMove>> lockedMovesPerRow = new ArrayList<>();
		for (int rowIdx = 0; rowIdx < _solverModel.getNumActiveRows(); rowIdx++) {
			ArrayList<IRgcMove> moveList = new ArrayList<>();
			lockedMovesPerRow.add(moveList);
		}
		// Determine possible in-progress moves for all available rgcs
		List<RgcStatus> activeRgcList = getActiveRgcList();
		for (RgcStatus rgcStatus : activeRgcList) {
			IRgcWorker rgcWorker = rgcStatus.getWorker();
			ArrayList<IRgcMove> rgcMoveList = new ArrayList<>();
			for (RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getAllCompositeMoves()) {
				// Composite moves with no initial work are never locked.
				if (compositeMoveData.getInitialWork() == 0) {
					continue;
				}
				IRgcMove rgcMove;
				rgcMove = compositeMoveData.getFirstMove();
				double onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
				double inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
				if (rgcMove.getAssignedWorker() != null
						&& rgcWorker.getGkey().equals(rgcMove.getAssignedWorker().getGkey())
						&& rgcMove.isInMoveStageToBeLocked()
						&& rgcMove.getEstimatedMoveTime() != null
						&& rgcStatus.isWithinCheZone(onTrainDist)
						&& rgcStatus.isWithinCheZone(inTzDist)
						&& isVirtualBayFullyCovered(rgcMove, rgcStatus)) {
					rgcMove.getMutator().setMoveIsLocked(true);
					rgcMoveList.add(rgcMove);
					LOGGER.debug("Locking Move : [" + rgcMove.getNameKey() + "] for rgc: [" + rgcMove.getAssignedWorker().getNameKey() + "]");
				}
				if (rgcMove.isTwinMove() && compositeMoveData.getMoves().size() > 1) {
					rgcMove = compositeMoveData.getSecondMove();
					onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
					inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
					if (rgcMove.getAssignedWorker() != null
							&& rgcWorker.getGkey().equals(rgcMove.getAssignedWorker().getGkey())
							&& rgcMove.isInMoveStageToBeLocked()
							&& rgcMove.getEstimatedMoveTime() != null
							&& rgcStatus.isWithinCheZone(onTrainDist)
							&& rgcStatus.isWithinCheZone(inTzDist)
							&& isVirtualBayFullyCovered(rgcMove, rgcStatus)) {
						LOGGER.debug("Locking Move : [" + rgcMove.getNameKey() + "] for rgc: [" + rgcMove.getAssignedWorker().getNameKey() + "]");
						rgcMove.getMutator().setMoveIsLocked(true);
						rgcMoveList.add(rgcMove);
					}
				}
			}

			if (rgcMoveList.isEmpty()) {
				// There is no in progress move found for the rgc
				LOGGER.trace("There is no in progress move found for " + rgcStatus.getLoggingLabel());
				_latestInProgressMove.put(rgcWorker.getGkey(), null);
				_emtSortedLockedMoveList.put(rgcWorker.getGkey(), rgcMoveList);
			} else {
				// Scan through list of locked moves to remove any that follow moves that have estimated move times that are too long
				Collections.sort(rgcMoveList, new RgcMoveEmtComparator());
				Date lastMoveTime = null;
				Date curMoveTime = null;
				IRgcMove prevMove = null;
				IRgcMove latestMove = null;

				Date now = new Date();
				for (int i = 0; i < rgcMoveList.size(); i++) {
					IRgcMove rgcMove = rgcMoveList.get(i);
					curMoveTime = rgcMove.getEstimatedMoveTime();
					// If even the earliest move is due more than the configured gap from now, the
					// cutoff becomes now and nothing later stays locked; latestMove stays null.
					// Seconds are truncated, so with a 60 s limit a move 60.9 s ahead still
					// passes.
					if(i == 0 && curMoveTime != null) {
						if(TimeUnit.SECONDS.convert(curMoveTime.getTime() - now.getTime(), TimeUnit.MILLISECONDS) > _configProvider.getMaxTimeDifferenceBetweenEMTsToLockInSeconds()) {
							lastMoveTime = now;
							break;
						}
					}
					// On the first pass lastMoveTime is still null, so the first move is always
					// kept. The cutoff is the last move before the first EMT gap above the limit.
					// Example with a 60 s limit: EMTs 10:00:00, 10:00:30, 10:02:00 give a 90 s
					// gap, so the cutoff is 10:00:30.
					if (lastMoveTime != null && curMoveTime != null && TimeUnit.SECONDS.convert(curMoveTime.getTime() - lastMoveTime.getTime(), TimeUnit.MILLISECONDS) > _configProvider.getMaxTimeDifferenceBetweenEMTsToLockInSeconds()) {
						latestMove = prevMove;
						lastMoveTime = prevMove.getEstimatedMoveTime();
						break;
					} else {
						latestMove = rgcMove;
						lastMoveTime = rgcMove.getEstimatedMoveTime();
						prevMove = rgcMove;
					}
				}

				// Every move here has a non-null EMT, since only such moves were added. Moves
				// strictly after the cutoff are unlocked.
				for (Iterator<IRgcMove> it = rgcMoveList.iterator(); it.hasNext(); ) {
					IRgcMove rgcMove = it.next();
					if (rgcMove.getEstimatedMoveTime().after(lastMoveTime)) {
						rgcMove.getMutator().setMoveIsLocked(false);
						LOGGER.debug("Unlocking In-Progress Move : [" + rgcMove.getNameKey() + "] for rgc: [" + rgcMove.getAssignedWorker().getNameKey() + "]");
						it.remove();
					}
				}
				// The list can only be empty here when the cutoff was set to now in the first-move
				// check.
				if (rgcMoveList.isEmpty()) {
					LOGGER.debug("All in progress moves are cleared because of the emt gap for: " + rgcStatus.getWorker().getNameKey());
					_latestInProgressMove.put(rgcWorker.getGkey(), null);
					_emtSortedLockedMoveList.put(rgcWorker.getGkey(), rgcMoveList);
				} else {
					_latestInProgressMove.put(rgcWorker.getGkey(), latestMove);

					// Make sure we assigned the move to rgcmoveList. There could be moves that have the same EMT and we don't want to leave out those.
					for (RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getAllCompositeMoves()) {
						if (compositeMoveData.getInitialWork() == 0) {
							continue;
						}
						IRgcMove rgcMove;
						rgcMove = compositeMoveData.getFirstMove();
						double onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
						double inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
						if (rgcMove.getAssignedWorker() != null
								&& rgcWorker.getGkey().equals(rgcMove.getAssignedWorker().getGkey())
								&& rgcMove.getEstimatedMoveTime() != null
								&& !rgcMove.getEstimatedMoveTime().after(lastMoveTime)
								&& rgcStatus.isWithinCheZone(onTrainDist)
								&& rgcStatus.isWithinCheZone(inTzDist)
								&& isVirtualBayFullyCovered(rgcMove, rgcStatus)) {
							// Moves already locked in the first scan are already in rgcMoveList;
							// this check keeps them from being added twice.
							if (!rgcMove.isLocked()) {
								rgcMove.getMutator().setMoveIsLocked(true);
								rgcMoveList.add(rgcMove);
								LOGGER.debug("Locking Move : [" + rgcMove.getNameKey() + "] for rgc: [" + rgcMove.getAssignedWorker().getNameKey() + "]");
							}
							List<IRgcMove> moveList = lockedMovesPerRow.get(compositeMoveData.getRowIndex());
							moveList.add(rgcMove);
						}
						if (rgcMove.isTwinMove() && compositeMoveData.getMoves().size() > 1) {
							rgcMove = compositeMoveData.getSecondMove();
							onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
							inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
							if (rgcMove.getAssignedWorker() != null
									&& rgcWorker.getGkey().equals(rgcMove.getAssignedWorker().getGkey())
									&& rgcMove.getEstimatedMoveTime() != null
									&& !rgcMove.getEstimatedMoveTime().after(lastMoveTime)
									&& rgcStatus.isWithinCheZone(onTrainDist)
									&& rgcStatus.isWithinCheZone(inTzDist)
									&& isVirtualBayFullyCovered(rgcMove, rgcStatus)) {
								if (!rgcMove.isLocked()) {
									rgcMove.getMutator().setMoveIsLocked(true);
									rgcMoveList.add(rgcMove);
									LOGGER.debug("Locking Move : [" + rgcMove.getNameKey() + "] for rgc: [" + rgcMove.getAssignedWorker().getNameKey() + "]");
								}
								List<IRgcMove> moveList = lockedMovesPerRow.get(compositeMoveData.getRowIndex());
								moveList.add(rgcMove);
							}
						}
					}
					// Sort again, because the second scan appends moves out of EMT order.
					Collections.sort(rgcMoveList, new RgcMoveEmtComparator());

					_emtSortedLockedMoveList.put(rgcWorker.getGkey(), rgcMoveList);
				}
			}
		}
		// Only one rgc keeps locked moves in a row; moves locked to any other rgc in that row are unlocked
		for (int rowIdx = 0; rowIdx < _solverModel.getNumActiveRows(); rowIdx++){
			List<IRgcMove> lockedMoveList = lockedMovesPerRow.get(rowIdx);
			if(!lockedMoveList.isEmpty()) {
				// The row owner is the worker of the first move recorded for the row, which
				// follows active-rgc order. A WI sequence solve instead picks the worker of the
				// first move by WQ order and WI sequence.
				IRgcWorker firstRgcWorker = lockedMoveList.get(0).getAssignedWorker();
				if(_isWiSequenceSolve) {
					List<IRgcMove> sortedLockedMoveList = lockedMoveList.stream().sorted(BaseRgcSchedulerSolveStrategy::compareMovesByWqOrderAndWiSequence).collect(Collectors.toList());
					firstRgcWorker = sortedLockedMoveList.get(0).getAssignedWorker();
				}
				_lockedRgcForRow[rowIdx] = firstRgcWorker.getGkey();
				for (IRgcMove rgcMove : lockedMoveList){
					IRgcWorker curRgcWorker = rgcMove.getAssignedWorker();
					if (curRgcWorker != null && !curRgcWorker.getGkey().equals(firstRgcWorker.getGkey())){
						LOGGER.debug("rowIdx: " + rowIdx + " has two locked rgcs, rgc1: [" + firstRgcWorker.getNameKey() + "], rgc2: [" + curRgcWorker.getNameKey() + "],  unlocking move locked to rgc2");
						rgcMove.getMutator().setMoveIsLocked(false);
						_emtSortedLockedMoveList.get(curRgcWorker.getGkey()).remove(rgcMove);
					}
				}
			}
		}
	}

	@Nullable
	protected IRgcWorker getLockedRgc(IRgcMove inRgcMove) {
		if (!inRgcMove.isLocked()) {
			return null;
		}
		return inRgcMove.getAssignedWorker();
	}

	/**
	 * A row counts as covered only if both distances of every move with work in it lie in this
	 * rgc's che zone. A row holding only zero-work moves is covered. The move must be in the move
	 * matrix, because its lookup result is dereferenced.
	 */
	protected boolean isVirtualBayFullyCovered(IRgcMove inRgcMove, RgcStatus inRgcStatus) {
		int rowIdx = _solverModel.getMoveMatrix().lookupCompositeMove(inRgcMove).getRowIndex();
		boolean isCovered = true;
		List<RgcCompositeMoveData> movesInRow = _solverModel.getMoveMatrix().getCompositeMovesInRow(rowIdx);
		for (RgcCompositeMoveData compositeMoveData : movesInRow) {
			if (compositeMoveData.getInitialWork() == 0) {
				continue;
			}
			IRgcMove currentMove = compositeMoveData.getFirstMove();
			if (currentMove == null) {
				continue;
			}
			double onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
			double inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
			if (!inRgcStatus.isWithinCheZone(onTrainDist) || !inRgcStatus.isWithinCheZone(inTzDist)) {
				isCovered = false;
				break;
			}
			if (currentMove.isTwinMove() && compositeMoveData.getMoves().size() > 1) {
				currentMove = compositeMoveData.getSecondMove();
				if (currentMove == null) {
					continue;
				}
				onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
				inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
				if (!inRgcStatus.isWithinCheZone(onTrainDist) || !inRgcStatus.isWithinCheZone(inTzDist)) {
					isCovered = false;
					break;
				}
			}
		}
		return isCovered;
	}


	/**
	 * Unlike the locking scan, this does not skip zero-work moves. Each move's assigned worker
	 * must have a list in _emtSortedLockedMoveList, or the remove call fails.
	 */
	protected void unLockRow(int inIndex) {
		LOGGER.debug("Unlocking row: [" + inIndex + "]");
		for (RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getCompositeMovesInRow(inIndex)) {
			IRgcMove firstMove = compositeMoveData.getFirstMove();
			if (firstMove != null) {
				if (firstMove.isLocked()) {
					firstMove.getMutator().setMoveIsLocked(false);
					LOGGER.debug("   Unlocking Move: [" + firstMove.getNameKey() + "]");
				}
				IRgcWorker rgcWorker = firstMove.getAssignedWorker();
				if (rgcWorker != null) {
					_emtSortedLockedMoveList.get(rgcWorker.getGkey()).remove(firstMove);
				}
			}
			IRgcMove secondMove = compositeMoveData.getSecondMove();
			if (secondMove != null) {
				if (secondMove.isLocked()) {
					secondMove.getMutator().setMoveIsLocked(false);
					LOGGER.debug("   Unlocking Move: [" + secondMove.getNameKey() + "]");
				}
				IRgcWorker rgcWorker = secondMove.getAssignedWorker();
				if (rgcWorker != null) {
					_emtSortedLockedMoveList.get(rgcWorker.getGkey()).remove(secondMove);
				}
			}
		}
		_lockedRgcForRow[inIndex] = null;
	}


	/**
	 * Releases the rows locked to the given rgc and unlocks all of its locked moves.
	 *
	 * @param inRgcStatus the deactivated rgc
	 */
	protected void clearLockedMovesOfDeactivatedRgc(RgcStatus inRgcStatus) {
		LOGGER.debug("Unlocking Moves from " + inRgcStatus.getLoggingLabel());
		IRgcWorker rgcWorker = inRgcStatus.getWorker();
		// Frees every row this rgc owns so that another rgc can lock it.
		for (int i = 0; i < _solverModel.getNumActiveRows(); i++) {
			if (Objects.equals(_lockedRgcForRow[i], rgcWorker.getGkey())) {
				_lockedRgcForRow[i] = null;
			}
		}
		// The worker must have a list from initializeLockedMoveLists; a missing entry throws here.
		List<IRgcMove> moveList = _emtSortedLockedMoveList.get(rgcWorker.getGkey());
		for (IRgcMove move : moveList) {
			if (move.isLocked()) {
				LOGGER.debug("Unlocking Move: [" + move.getNameKey() + "]");
				move.getMutator().setMoveIsLocked(false);
			}
		}
		_emtSortedLockedMoveList.get(rgcWorker.getGkey()).clear();
	}


	/**
	 * Counts, per active rgc, the rows where a neighbouring rgc comes closer than the minimum separation distance.
	 *
	 * @return the highest share of such rows over all active rgcs
	 */
	protected double predictCollisionPercentages() {
		// Neighbours are rgcs whose ids differ by one, compared row by row from each one's
		// rowStart. Returns 0.0 when no rgc is active.
		List<RgcStatus> activeRgcList = getActiveRgcList();
		double[] totalCollisions = new double[activeRgcList.size()];
		double[] collisionPercentage = new double[activeRgcList.size()];
		int maxRows = 0;
		for (RgcStatus r : activeRgcList) {
			if (maxRows < r.getRowEnd() - r.getRowStart()) {
				maxRows = r.getRowEnd() - r.getRowStart();
			}
		}
		for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
			for (RgcStatus r1 : activeRgcList) {
				int index = activeRgcList.indexOf(r1);
				if (r1.getRowStart() + rowIdx > r1.getRowEnd()) {
					continue;
				}
				for (RgcStatus r2 : activeRgcList) {
					if (r1.getId() != r2.getId() &&
							Math.abs(r1.getId() - r2.getId()) <= 1 &&
							r2.getRowStart() + rowIdx <= r2.getRowEnd()) {
						// For the lower id, r2's end extent is compared with r1's start extent at
						// the same row offset; the reverse applies for the higher id. The
						// threshold keeps a 10% margin, e.g. a 500 cm minimum flags gaps under 550
						// cm.
						if (r1.getId() < r2.getId() &&
								Math.abs(_railAlignmentCalculator.determineEndExtentForRow(r2.getRowStart() + rowIdx) - _railAlignmentCalculator.determineStartExtentForRow(r1.getRowStart() + rowIdx)) < (_configProvider.getMinSeparationDistanceInCentimeters() * 1.1)) {
							totalCollisions[index] = totalCollisions[index] + 1;
						} else if (r1.getId() > r2.getId() &&
								Math.abs(_railAlignmentCalculator.determineStartExtentForRow(r2.getRowStart() + rowIdx) - _railAlignmentCalculator.determineEndExtentForRow(r1.getRowStart() + rowIdx)) < (_configProvider.getMinSeparationDistanceInCentimeters() * 1.1)) {
							totalCollisions[index] = totalCollisions[index] + 1;
						}
					}
				}
			}
		}
		double maxPercentage = 0.0;
		for (RgcStatus r : activeRgcList) {
			int index = activeRgcList.indexOf(r);
			LOGGER.debug("Total collisions = " + totalCollisions[index]);
			// The share is hits over the rows in the rgc's inclusive range, e.g. 3 hits over rows
			// 4..9 give 3/6 = 0.5. Each neighbour counts separately, so an rgc with two neighbours
			// can exceed 1.0.
			collisionPercentage[index] = totalCollisions[index] / (1 + r.getRowEnd() - r.getRowStart());
			LOGGER.debug("Collision percentage = " + collisionPercentage[index]);
			if (collisionPercentage[index] > maxPercentage) {
				maxPercentage = collisionPercentage[index];
			}
		}

		return maxPercentage;
	}
	
	protected IRgcSchedulerConfigurationProvider getConfigProvider() {
		// A provider of another type fails the cast; a null one is reported as a BizFailure.
		IRgcSchedulerConfigurationProvider configProvider = (IRgcSchedulerConfigurationProvider) (getProblemSolver().getConfigurationProvider());
		if (configProvider == null) {
			throw new BizFailure(null, new Exception("A configuration provider is required for this implementation of the RGC Scheduler"), null);
		}
		return configProvider;
	}

	protected static enum ModelSolveType {
		NOPRIORITY, TCTPRIORITY, HIGHPRIORITY, WISEQUENCE
	}

	/**
	 * inSortedRgcWorkers must hold at least getNumRgcs workers, and each rgc's id is its position
	 * in that list. _cheZoneMap must give each worker its zone start at index 0 and end at index
	 * 1.
	 */
	protected void initializeRgcStatus(List<IRgcWorker> inSortedRgcWorkers, List<RgcStatus> inRgcStatusList) {
		double minSeparationDistanceCm = _configProvider.getMinSeparationDistanceInCentimeters();
		inRgcStatusList.clear();
		for (int r = 0; r < _solverModel.getNumRgcs(); r++) {
			IRgcWorker w = inSortedRgcWorkers.get(r);
			RgcStatus rgc = new RgcStatus();
			rgc.initializeRgc(r, RgcStatus.CURRENTRGCACTION.STOPPED, RgcStatus.CURRENTACTIONCATEGORY.NOOP, true, w, _solverModel.getNumTracks(), minSeparationDistanceCm);
			IRgcWorker assignedWorker = (IRgcWorker) (getRgcModel().getAssignedWorkers().findByNameKey(rgc.getWorker().getNameKey()));
			rgc.setAssignedWorker(assignedWorker);
			rgc.setOriginalCheZoneStartDistanceAlongTrack(_cheZoneMap.get(rgc.getWorker()).get(0));
			rgc.setOriginalCheZoneEndDistanceAlongTrack(_cheZoneMap.get(rgc.getWorker()).get(1));
			LOGGER.debug("=== " + rgc.getLoggingLabel() + ": che start distance along track: " + rgc.getCheZoneStartDistanceAlongTrack() + ", che end distance along track: " + rgc.getCheZoneEndDistanceAlongTrack());
			inRgcStatusList.add(rgc);
		}

		// Positions are reconciled before the feasibility check, and an infeasible setup throws
		// instead of returning.
		_proposedLastKnownPositions = _positionCalculator.reconcileLastKnownPositions(inSortedRgcWorkers, _cheZoneMap);

		if (isProblemFeasible() == false) {
			LOGGER.error("Problem is not feasible due to some combination of che zone and minimum separation definitions");
			throw BizFailure.create("Infeasible problem specified.  There are too many rgcs and not enough total che span to guarantee minimum separation distance.");
		}
	}

	protected void reactivateRgcs() {
		for (RgcStatus rgc : _rgcList) {
			// Only suspended, unavailable rgcs come back. Their start position is marked invalid
			// so that it is set again before use.
			if (rgc.isAvailable() == false && rgc.isSuspended()) {
				rgc.setAvailability(true);
				rgc.setStartPositionIsValid(false);
				rgc.setSuspended(false);
			}
		}
	}

	/**
	 * Inactive rgcs in _rgcList get a list too, so lookups by their gkey never return null.
	 */
	protected void initializeLockedMoveLists() {
		for(RgcStatus rgcStatus : _rgcList) {
			ArrayList<IRgcMove> emptyList = new ArrayList<IRgcMove>();
			_emtSortedLockedMoveList.put(rgcStatus.getWorker().getGkey(), emptyList);
		}
	}

}
