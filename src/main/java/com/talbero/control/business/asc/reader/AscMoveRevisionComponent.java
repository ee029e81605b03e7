package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicates;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulate the logic for the Reader phase that attempts to find empty slots for one of the
 * moves already created.
 */
public class AscMoveRevisionComponent extends AscDeckingComponent {
	public static final String REVISION_WORKLOAD_COUNT = "REVISION_WORKLOAD_COUNT";
	protected static final String REVISION_EXCLUSIVE_WORKER = "REVISION_EXCLUSIVE_WORKER";
	private static final Logger LOGGER = Logger.getLogger(AscMoveRevisionComponent.class);

	private StackBlock _mainStowageBlock;
	private ICandidateMoveCollection _candidateMoves;
	protected List<ICandidateMove> _moveRevisionCandidateMoves = new ArrayList<ICandidateMove>();
    private IAscLayout _layout;
    private IndexSet<IAscWorker> _workers;

    /**
     * Return true if move revision is enabled in the configuration.
     *
     * @return boolean
     */
    @Override
    public boolean isEnabled(IAscModelReaderContext inContext) {
        return inContext.getConfigProvider().isMoveRevisionEnabled();
    }

	/**
	 * Pre-process
	 */
	@Override
	protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        _candidateMoves = inContext.getCandidateMoves();
        _layout = inContext.getModel().getASCLayout();
		_mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
		_workers = getContext().getModel().getWorkers();
		_moveRevisionCandidateMoves.clear();
	}

    /**
     * Process
     */
    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // Any exception from the three steps is logged and swallowed, so no BizViolation leaves
        // this method. Moves revised before the failure keep their new destination.
        try {
            countMovesExclusiveToEachWorker();
			collectMovesThatCanBeRevised();
            reviseCollectedMoves();
        } catch (Exception e){
            LOGGER.error("while revising moves", e);
        }
    }

	/**
	 * In preparation for move revisions, establish the number of existing moves by worker.
	 * Only count those moves that are exclusive to the worker for one of its waypoints.
	 */
	protected void countMovesExclusiveToEachWorker() {

		Multiset<IAscWorker> counts = HashMultiset.create();
		for (ICandidateMove move : _candidateMoves.filter(
		    Predicates.and(CandidateMoveState.ACCEPTED, Predicates.not(ICandidateMove.ONGOING)))) {
			IAscWorker exclusiveWorker = getExclusiveWorkerMaybeNull(move);
			if (exclusiveWorker != null) {
				// remember the exclusive worker for the workload check during collection
				move.setOptionalProperty(REVISION_EXCLUSIVE_WORKER, exclusiveWorker);

				// for move twins, only one of them counts; the other companion does not get counted
				ICandidateMove twinMove = move.getTwinLiftCompanion();
				// Each move's property is set before its companion is checked, so the first twin
				// reached is counted and the second finds the first already flagged and is
				// skipped. A twin pair therefore adds one to the workload, charged to the first
				// twin's worker.
				if (twinMove != null && twinMove.getOptionalProperty(REVISION_EXCLUSIVE_WORKER) != null) {
					continue;
				}

				counts.add(exclusiveWorker);
			}
		}
		LOGGER.debug("workload counts: " + counts);

		for (IAscWorker worker : getContext().getModel().getWorkers()) {
			// Every worker in the model gets a count, zero when it has no exclusive moves. The
			// Integer unboxing in the workload check relies on this.
			worker.setOptionalProperty(REVISION_WORKLOAD_COUNT, counts.count(worker));
		}
	}

	/**
	 * The start waypoint takes precedence; the end waypoint is only checked when the start has no
	 * single reaching worker.
	 */
	protected IAscWorker getExclusiveWorkerMaybeNull(ICandidateMove inMove) {
		IAscWorker exclusiveWorker = getExclusiveWorkerForWaypoint(inMove.getStartWaypoint());
		if (exclusiveWorker != null) {
			return exclusiveWorker;
		}  else {
			return getExclusiveWorkerForWaypoint(inMove.getEndWaypoint());
		}
	}

	/**
	 * Returns the one worker that can reach the waypoint. Returns null when none can, or as soon
	 * as a second one can.
	 */
	protected IAscWorker getExclusiveWorkerForWaypoint(IAscWaypoint inWaypoint) {
		IAscWorker accessible = null;
		for (IAscWorker worker : getContext().getModel().getWorkers()) {
			if (worker.isAccessible(inWaypoint)) {
				if (accessible == null) {
					accessible = worker;
				} else {
					return null;
				}
			}
		}
		return accessible;
	}

    /**
	 * Collect the accepted, not ongoing moves that are eligible for revision of their destination.
	 */
	protected void collectMovesThatCanBeRevised() {

		for (ICandidateMove move : _candidateMoves.filter(
		    Predicates.and(CandidateMoveState.ACCEPTED, Predicates.not(ICandidateMove.ONGOING)))) {

			if (!move.hasWorkInstruction()) {
				if (LOGGER.isTraceEnabled()) {
					move.addAuditMessage(Level.TRACE, "does not have a work instruction, not eligible for move revision");
				}
				continue;
			}

			if (!move.getSnapshotMove().isInboundMove()) {
				if (LOGGER.isTraceEnabled()) {
					move.addAuditMessage(Level.TRACE, "is not inbound, not eligible for move revision");
				}
				continue;
			}

			if (move.getWorkInstruction().getWiIsDefiniteMove()) {
				if (LOGGER.isTraceEnabled()) {
					move.addAuditMessage(Level.TRACE, "wi is definite move, not eligible for move revision");
				}
				// do not revise moves that have a definite destination
				continue;
			}

			if (move.isUfvReefer() || move.isUfvHazard()) {
				// do not allow reefer or hazard units to be revised
				if (LOGGER.isTraceEnabled()) {
					move.addAuditMessage(Level.TRACE, "is reefer or hazard, not eligible for move revision");
				}
				continue;
			}

			if (!isMoveRevisionAllowedForMove(move)) {
				if (LOGGER.isTraceEnabled()) {
					move.addAuditMessage(Level.TRACE, "move revision disabled for move, not eligible for move revision");
				}
				continue;
			}


			int minBaysForRevision = getRevisionMinBaysForMove(move);
			// Example: a ROWHIGH start on a block whose last bay index is 40 gives reference bay
			// 41; a drop at bay 30 gives a diff of 11, which passes a configured minimum of 5.
			if (getBayDiff(move) < minBaysForRevision) {
				if (LOGGER.isTraceEnabled()) {
					move.addAuditMessage(Level.TRACE, "move bay diff is less than configured minimum for revision");
				}
				// the current move destination is close enough to keep
				continue;
			}

			if (hasAnotherMove(move)) {
				if (LOGGER.isTraceEnabled()) {
					move.addAuditMessage(Level.TRACE, "ufv already has another move planned, not eligible for revision");
				}
				continue;
			}

			int revisionMinWorkLoad = getRevisionMinWorkload(move);
			// The workload rule applies only to moves starting in the end loading block. With no
			// exclusive worker, the move is rejected only when the minimum workload is above zero.
			if (move.getStartWaypoint().isInEndLoadingBlock()) {
				IAscWorker exclusiveWorker = (IAscWorker) move.getOptionalProperty(REVISION_EXCLUSIVE_WORKER);
				if (exclusiveWorker != null) {
					int workload = (Integer) exclusiveWorker.getOptionalProperty(REVISION_WORKLOAD_COUNT);
					if (workload < revisionMinWorkLoad) {
						if (LOGGER.isTraceEnabled()) {
							move.addAuditMessage(Level.TRACE, "did not meet minimum workload requirement");
						}
						continue;
					}
				} else if (revisionMinWorkLoad > 0){
					move.addAuditMessage(Level.WARN, "Multiple workers can reach the end loading transfer zone. Not eligible for revision.");
					continue;
				}
			}

			// Only one move of a twin pair enters the list. Its companion is revised together with
			// it through the twin slot in reviseCollectedMoves.
			if (move.getTwinLiftCompanion() != null
					&& _moveRevisionCandidateMoves.contains(move.getTwinLiftCompanion())) {
				LOGGER.debug("Not adding " + move + " to list of moves to be revised as twin lift companion : "
						+ move.getTwinLiftCompanion() + " is already present in the list");
				continue;
			}

			move.addAuditMessage("eligible for move revision");
			_moveRevisionCandidateMoves.add(move);
		}
	}

	protected boolean hasAnotherMove(ICandidateMove inMove) {
		for (ICandidateMove move : _candidateMoves.filter(
		                Predicates.and(CandidateMoveState.ACCEPTED, Predicates.not(ICandidateMove.ONGOING)))) {
			// The moves are compared by identity and their units by equals, so any other accepted,
			// not ongoing move of the same unit blocks revision.
			if (move != inMove && move.getUfv().equals(inMove.getUfv())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Count number of bays between the bay near the start of the move and the destination bay.
	 * For a ROWHIGH TZ the reference is the bay after the last bay of the stowage block, for a
	 * cantilever start the closest stowage bay, otherwise the bay before the first bay.
	 *
	 * @param inMove -
	 * @return the absolute difference of the drop bay index and the reference bay index
	 */
	protected int getBayDiff(ICandidateMove inMove) {

        IAscBlock stowageBlock = _layout.getStowageBlock();
		TZBlockAssociationEnum tzAssociation = inMove.getStartWaypoint().getCoordinates().getTzAssociation();
		int bayIndexNearStart;

		if (TZBlockAssociationEnum.ROWHIGH.equals(tzAssociation)) {
			bayIndexNearStart = stowageBlock.getLastBayIndex() + 1; // bay plus 1 at the TZ
		} else if (inMove.getStartWaypoint().isInCantileverBlock()) {
			// If the stowage block has no bay waypoints, the reference becomes -1 and the diff is
			// measured from there.
			bayIndexNearStart = getBayClosestToWaypoint(inMove.getStartWaypoint());
		} else {
			bayIndexNearStart = stowageBlock.getFirstBayIndex() - 1; // Bay minus 1 at the TZ
		}

		final int result = Math.abs(bayIndexNearStart - inMove.getEndWaypoint().getCoordinates().getBayIndex());

		LOGGER.debug("Bay diff for move " + inMove + " is: " + result);

		return result;
	}

	/**
	 * Gets the main stowage block bay waypoints and finds the bay index of the bay waypoint closest to the given waypoint
	 * @param inWp the waypoint to compare against
     * @return the closest bay index, or -1 if there are no bay waypoints
     */
	protected int getBayClosestToWaypoint(IAscWaypoint inWp) {
        int bayIndexNearWp = -1;
        double wpCm = inWp.getCoordinates().getBayCoord();

		IAscBlock stowageBlock = _layout.getStowageBlock();
		double minDistanceCm = Double.MAX_VALUE;

		for (IAscWaypoint wp : stowageBlock.getBayWaypoints()) {
			double currDistance = Math.abs(wp.getCoordinates().getBayCoord() - wpCm);
			// The strict comparison keeps the first waypoint found when two are equally close.
			if (currDistance < minDistanceCm) {
				minDistanceCm = currDistance;
				bayIndexNearWp = wp.getCoordinates().getBayIndex();
			}
		}
		LOGGER.debug("Found nearest bay in main stowage block: " + bayIndexNearWp + "; distance: " + minDistanceCm);
		return bayIndexNearWp;
	}

	/**
	 * Find a new slot for each collected move and revise its destination.
	 *
	 * If we are decking a twin lift, we choose both destinations up front.
	 */
	protected void reviseCollectedMoves() {
		int revisionCount = 0;
		for (ICandidateMove move : _moveRevisionCandidateMoves) {
			IAscBlockRange range = findDeckingRange(move);
			if (range == null) {
				continue;
			}
			move.addAuditMessage(prependClassName("will revise move into this range: " + range));
            ChosenSlot newSlot = null;
            // The twin decker returns both slots at once. If it fails, neither move of the pair is
            // revised.
            boolean isTwinLiftMove = move.getTwinLiftCompanion() != null;
			ICandidateMove twinMove = isTwinLiftMove ? move.getTwinLiftCompanion() : null;
			ChosenSlot twinSlot = null;
			if (isTwinLiftMove) {
				newSlot = findTwinDeckingSolution(move, range);
				if (ControlUtils.isFailToDeck(newSlot)) {
					LOGGER.info("Unable to find alternate twin slot for twin move revision for twin lift moves: "
							+ move + " and " + twinMove + ". Hence twin lift move will not be revised");
					continue;
				} else {
					twinSlot = newSlot.getChosenTwinSlot();
					LOGGER.debug("Found twin feasible slots for revising twin lift moves: " + move + " and " + twinMove
							+ " to slot: " + newSlot + " and twin slot: " + twinSlot);
				}
			} else {
				newSlot = findSingleDeckingSolution(move, range);
			}
            if (ControlUtils.isFailToDeck(newSlot)) {
                LOGGER.debug("Intra-block decker has failed to deck or return a revised slot. The move will not be revised for " + move);
                continue;
            }
            reviseMoveDestination(newSlot, move);
			// The companion is revised only when a twin slot came back. The count below still
			// rises once per pair.
			if (twinMove != null && twinSlot != null) {
				reviseMoveDestination(twinSlot, twinMove);
			}
			revisionCount++;
		}
		getContext().getModel().setOptionalProperty("REVISED_MOVE_COUNT", revisionCount);
	}

	protected void createMoveToFinalWiDestination(ICandidateMove inMove) {
		inMove.setAscMoveCreateWiToDestination(true);
	}

	/**
	 * Find the range for decking of the move.
	 * The inset is an amount by which the range is moved away from the TZ end of the stowage block.
	 * The range is bounded by the limits of the stowage block.
	 *
	 * @param inMove -
	 * @return composed of bays as selected from the stowage block and all cells and tiers; null if no range found
	 */
	@Nullable
    protected IAscBlockRange findDeckingRange(ICandidateMove inMove) {

		int moveRevisionCfgRange = getPreferredDeckingRangeForMoveRevision(inMove);
		int moveRevisionDeckingInset = getMoveRevisionDeckingInset(inMove);
        IAscBlock stowageBlock = _layout.getStowageBlock();
		TZBlockAssociationEnum tzAssociation = inMove.getStartWaypoint().getCoordinates().getTzAssociation();
		IAscBlockRange moveRevisionDeckingRange = null;

        if (inMove.getStartWaypoint().isInCantileverBlock()) {
            return getRevisedDestinationDeckingRangeForCantileverCrane(inMove);
        }

		IAscWorker transferInWorker = null;
		IAscWorker helperWorker = null;
		// With several workers, the last one that reaches the start waypoint becomes the
		// transfer-in worker, and the last one that does not becomes the helper.
		for (IAscWorker w : _workers) {
			if (w.isAccessible(inMove.getStartWaypoint())) {
				transferInWorker = w;
			} else {
				helperWorker = w;
			}
		}

		if (transferInWorker == null) {
			inMove.addAuditMessage(Level.WARN, "move revision not allowed, no ASC covering the start waypoint");
			return null;
		}

		int rangeEndIndex;
		int rangeStartIndex;

		// Example: last bay 40, inset 2 and range 10 give bays 28 to 38, with the start raised to
		// the first bay if needed. At the other end, first bay 1 with the same values gives bays 3
		// to 13, with the end capped at the last bay.
		if (TZBlockAssociationEnum.ROWHIGH.equals(tzAssociation)) {
			rangeEndIndex = stowageBlock.getLastBayIndex() - moveRevisionDeckingInset;
			rangeStartIndex = Math.max(rangeEndIndex - moveRevisionCfgRange, stowageBlock.getFirstBayIndex());
		} else {
			rangeStartIndex = stowageBlock.getFirstBayIndex() + moveRevisionDeckingInset;
			rangeEndIndex = Math.min(rangeStartIndex + moveRevisionCfgRange, stowageBlock.getLastBayIndex());
		}

		// limit decking to the bay range over all cells and tiers of the stowage block,
		// intersected with the range of the ASC covering the start waypoint and, if available, the helper ASC
		moveRevisionDeckingRange = stowageBlock.getSubRange(
			rangeStartIndex, rangeEndIndex,
			stowageBlock.getFirstCellIndex(), stowageBlock.getLastCellIndex(),
			stowageBlock.getFirstTierIndex(), stowageBlock.getLastTierIndex()
		).createIntersectionMaybeNull(transferInWorker.getRangeOverStowageBlock());

		// The helper's range only narrows the result. If it does not overlap, the transfer-in
		// range is kept. A null intersection with the transfer-in worker ends the revision for
		// this move.
		if (helperWorker != null && helperWorker.isAscWorkerAvailable() && moveRevisionDeckingRange != null) {
			IAscBlockRange range = helperWorker.getRangeOverStowageBlock().createIntersectionMaybeNull(moveRevisionDeckingRange);
			moveRevisionDeckingRange = range == null ? moveRevisionDeckingRange : range;
		}

		return moveRevisionDeckingRange;
	}

	/**
	 * Find revised decking range for moves starting in the cantilever block.
	 * The decking range returned is the intersection of the decking range with the range(s) covered by workers
	 * covering the start and end waypoints.
	 * @param inMove the move to revise
	 * @return Range if the ASCs covering the start and end waypoints intersect. NULL otherwise.
	 */
	@Nullable
	protected IAscBlockRange getRevisedDestinationDeckingRangeForCantileverCrane(ICandidateMove inMove) {
		int moveRevisionCfgRange = getPreferredDeckingRangeForMoveRevision(inMove);
		IAscBlockRange moveRevisionDeckingRange = null;

        IAscBlock stowageBlock = _layout.getStowageBlock();

		int startBayIdx = getBayClosestToWaypoint(inMove.getStartWaypoint());
		// The range spans the configured number of bays on both sides of the nearest stowage bay,
		// clamped to the block. Example: nearest bay 5, range 10 and bays 1 to 40 give bays 1 to
		// 15.
		int rangeEndIndex = Math.min(stowageBlock.getLastBayIndex(), startBayIdx + moveRevisionCfgRange);
		int rangeStartIndex = Math.max(stowageBlock.getFirstBayIndex(), startBayIdx - moveRevisionCfgRange);

		IAscBlockRange deckingRange = stowageBlock.getSubRange(
				rangeStartIndex, rangeEndIndex,
				stowageBlock.getFirstCellIndex(), stowageBlock.getLastCellIndex(),
				stowageBlock.getFirstTierIndex(), stowageBlock.getLastTierIndex()
		);

		LOGGER.debug("decking range : " + deckingRange);
		Set<IAscWorker> workersCoveringStartWaypoint = getWorkerCoveringWaypoint(inMove.getStartWaypoint());
		Set<IAscWorker> workersCoveringEndWaypoint = getWorkerCoveringWaypoint(inMove.getEndWaypoint());

		if (workersCoveringEndWaypoint.isEmpty() || workersCoveringStartWaypoint.isEmpty()) {
			//End waypoint is out of reach or Start waypoint is out of reach. Revision should not be done.
			return null;
		}

		Set<IAscWorker> workersCoveringBothWaypoints = Sets.intersection(
				workersCoveringStartWaypoint, workersCoveringEndWaypoint);

		// Each common worker narrows the range in turn. A worker whose range does not overlap is
		// skipped instead of emptying the range, so the result can depend on iteration order.
		if (! workersCoveringBothWaypoints.isEmpty()){
			for (IAscWorker worker : workersCoveringBothWaypoints) {
				IAscBlockRange adjustedRange = worker.getRangeOverStowageBlock();
				IAscBlockRange revisedDeckingRange = deckingRange.createIntersectionMaybeNull(adjustedRange);
				if (revisedDeckingRange != null) {
					deckingRange = revisedDeckingRange;
				}
			}
			LOGGER.debug("revised decking range for move: " + inMove + " is : " + deckingRange);
			return deckingRange;
		}

		//None of the ASCs covering the source waypoint also cover the destination waypoint.
		//In that case the intersection of the source waypoint AND destination waypoint ASC ranges is used

		moveRevisionDeckingRange = null;

		// Returns the first start and end worker pair whose shared range overlaps the decking
		// range; null when no pair does.
		for (IAscWorker startWorker : workersCoveringStartWaypoint) {
			for (IAscWorker endWorker : workersCoveringEndWaypoint) {
				IAscBlockRange startWorkerRange = startWorker.getRangeOverStowageBlock();
				IAscBlockRange endWorkerRange = endWorker.getRangeOverStowageBlock();

                IAscBlockRange intersection = startWorkerRange.createIntersectionMaybeNull(endWorkerRange);
                if (intersection != null) {
                    moveRevisionDeckingRange = intersection.createIntersectionMaybeNull(deckingRange);
                    if (moveRevisionDeckingRange != null) {
                        LOGGER.debug("revised decking range : " + moveRevisionDeckingRange);
                        return moveRevisionDeckingRange;
                    }
                }
			}
		}
		return moveRevisionDeckingRange;
	}

    private Set<IAscWorker> getWorkerCoveringWaypoint(IAscWaypoint inWaypoint) {
		Set<IAscWorker> workers = new HashSet<IAscWorker>();

        //collect the workers that can reach the waypoint
        for (IAscWorker worker : _workers) {
			if (worker.isAccessible(inWaypoint)) {
				workers.add(worker);
			}
		}
		return workers;
	}

    /**
     * Single and twin decking differ only in the last flag, which is true for twins. Both search
     * only the main stowage block passed in by primary key.
     */
    protected ChosenSlot findSingleDeckingSolution(@NotNull ICandidateMove inMove, final @NotNull IAscBlockRange inRange) {
        return findIntraBlockDeckingSolution(inMove,
            inRange, _mainStowageBlock.getPrimaryKey(), null, true, false, false);
    }

	protected ChosenSlot findTwinDeckingSolution(@NotNull ICandidateMove inMove, final @NotNull IAscBlockRange inRange) {
		return findIntraBlockDeckingSolution(inMove,
				inRange, _mainStowageBlock.getPrimaryKey(), null, true, false, true);
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * The decking type is set on the slot before the slot is stored on the move. The move is then
	 * flagged to create its work instruction to the new destination.
	 */
	protected void reviseMoveDestination(@NotNull ChosenSlot inNewSlot, @NotNull ICandidateMove inMove) {
		inMove.addAuditMessage("end waypoint was revised to: " + inNewSlot);
		inMove.setEndWaypoint(createWaypointForValidSlot(inNewSlot));
        inNewSlot.setDeckingType(DeckingTypeEnum.INTRABLOCK_REVISION);
		inMove.setSnapshotDeckingChosenSlot(inNewSlot);
		createMoveToFinalWiDestination(inMove);
	}

	/**
	 * Hook for subclasses; here every move is allowed.
	 */
	protected boolean isMoveRevisionAllowedForMove(ICandidateMove inMove) {
		return true;
	}

	/**
	 * The configuration getters take the move so that subclasses can vary the value per move; here
	 * it is the same for all moves.
	 */
	protected int getRevisionMinBaysForMove(ICandidateMove inMove) {
		return getContext().getConfigProvider().getRevisionMinBaysForMove();
	}

	protected int getRevisionMinWorkload(ICandidateMove inMove) {
		return getContext().getConfigProvider().getRevisionMinWorkload();
	}

	protected int getPreferredDeckingRangeForMoveRevision(ICandidateMove inMove) {
		return getContext().getConfigProvider().getPreferredDeckingRangeForMoveRevision();
	}

	protected int getMoveRevisionDeckingInset(ICandidateMove inMove) {
		return getContext().getConfigProvider().getMoveRevisionDeckingInset();
	}
}
