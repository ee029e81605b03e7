package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Component that optimizes worker moves to stacks by splitting units into multiple moves.
 * NB: If there are only 2 workers, moves starting in the overlapping che zone are not targeted
 * for move splitting, since it is assumed that for 2 workers the isAccessible() method
 * returns true for both workers if and only if the stack is in the overlapping zone.
 * Ongoing moves are never split.
 */
public abstract class AbstractAscMoveSplitComponent extends AscDeckingComponent {

	/**
	 * The worker count decides both whether this component runs and whether the two-worker overlap
	 * rule applies.
	 */
	private static final Logger LOGGER = Logger.getLogger(AbstractAscMoveSplitComponent.class);
	
	protected AscBinModelWaypointFactory _waypointFactory;
	protected StackBlock _mainStowageBlock;
	protected ICandidateMoveCollection _candidateMoves;
	protected IAscLayout _layout;
	protected IndexSet<IAscWorker> _workers;

	@Override
	protected void beforeProcess(final IAscModelReaderContext inContext) {
		super.beforeProcess(inContext);
		_candidateMoves = inContext.getCandidateMoves();
		final IAscBlockCache blockCache = (IAscBlockCache) inContext.getOptionalProperty("ASC_BLOCK_CACHE");
		_mainStowageBlock = blockCache.getMainStowageBlock();
		_workers = inContext.getModel().getWorkers();
		_layout = getContext().getModel().getASCLayout();
		_waypointFactory =(AscBinModelWaypointFactory) inContext.getOptionalProperty(	"WAYPOINT_FACTORY");
		_mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
	}

	@Override
	public boolean isEnabled(final IAscModelReaderContext inContext) {
		// A split passes a unit from one worker to another, so the component stays off unless
		// there are at least two workers.
		boolean result = inContext.getModel().getWorkers().size() > 1;
		if(!result) {
			LOGGER.debug("component is not enabled unless there is more than one worker available");
		}
		return result;
	}
	
	@Override
	public void doRun(final IAscModelReaderContext inContext) throws BizViolation {
		// _ascModel is set before the checks below, because the two-worker test in the loop reads
		// it.
		this._ascModel = inContext.getModel();
		if(!hasCheZoneOverlap()) {
			LOGGER.warn("move split component found no che zone overlap and will not run");
			return;
		}
		List<ICandidateMove> moveNeedsSplit = new LinkedList<ICandidateMove>();
		for (ICandidateMove candidateMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
			// Only moves that have a work instruction, are rehandles or are prepositions are
			// considered. Any other accepted move is left unchanged.
			if((!candidateMove.hasWorkInstruction()
					&& !candidateMove.isRehandle())
					&& !(WaMovePurposeEnum.PREPOSITION.equals(candidateMove.getMovePurpose())))
				continue;
			if(candidateMove.isOngoingMove())
				continue;
			// With exactly two workers, a start in the overlap zone is taken to be reachable by
			// both, so such moves are skipped.
			if((_ascModel.getWorkers().size() == 2) && cheZoneOverlapContainsWaypoint(candidateMove.getStartWaypoint()))
				continue;
			// A move is queued only when no single worker reaches both ends. Moves whose end
			// waypoint is not fully defined are never queued.
			if(candidateMove.getEndWaypoint().isFullyDefined() && !isAnyWorkerAbleToReachBothWaypoints(candidateMove)) {
				String message = "move for unit gkey=" + candidateMove.getUfvGkey() + " should be split";
				candidateMove.addAuditMessage(prependClassName(message));
				moveNeedsSplit.add(candidateMove);
			}
		}
		// This is called even when the list is empty. The default implementation does nothing.
		performMovesSplit(moveNeedsSplit);
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Return true IFF there is a worker able to reach both of the candidate move's
	 * waypoints.
	 */
	protected boolean isAnyWorkerAbleToReachBothWaypoints(@NotNull final ICandidateMove inCandidateMove) {
		// This uses the worker set captured in beforeProcess. With no workers the result is false,
		// so every candidate would be queued.
		for(IAscWorker worker:_workers) {
			if(worker.isAccessible(inCandidateMove.getStartWaypoint())
					&& worker.isAccessible(inCandidateMove.getEndWaypoint())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Find an existing AscMove (with same ufvGkey and movePurpose SPLIT_INTRASTACK), or create a new one.
	 */
	protected ICandidateMove findExistingOrCreateNewCandidateMoveForMoveSplit(@NotNull final ICandidateMove inCandidateMove) {
		UnitFacilityVisit ufv = inCandidateMove.getUfv();
		IAscMoveEntityProvider entityProvider = getContext().getAscMoveEntityProvider();
		final Collection<Serializable> ongoingGkeys = getAscMoveGkeysForOngoingMoves();
		Set<AscMove> existingSplitMoves = entityProvider.filterMovesForPurpose(WaMovePurposeEnum.SPLIT_INTRASTACK, ongoingGkeys);
		// Sync with existing entity move, if it exists, otherwise create a new move
		if (existingSplitMoves != null) {
			for (AscMove move : existingSplitMoves) {
				// Matching is by unit gkey only. The first SPLIT_INTRASTACK move found for the
				// unit is reused and any others are ignored.
				if (ufv.getUfvGkey().equals(move.getAscmoveUfvGkey())) {
					inCandidateMove.addAuditMessage("found pre-existing AscMove for UFV " + ufv);
					// The candidate starts as INCLUDED. manageMoveSplitCreation later sets it to
					// ACCEPTED.
					ICandidateMove splitMove = getContext().getCandidateMoveFactory().createCandidateMove(move, "splitting this move: " + inCandidateMove, CandidateMoveState.INCLUDED);
					if(move.getAscmoveWorkAssignment() != null) {
						LOGGER.trace("move has WA: " + move.getAscmoveWorkAssignment().describeWa());
					} else {
						LOGGER.trace("move" + move.getAscmoveGkey() + " doesn't have WA");
					}
					syncCandidateMoveWithAscMove(splitMove, move);
					return splitMove;
				}
			}
		}
		// This path is taken when there is no stored split move for the unit, or the provider
		// returned null. A fresh INCLUDED candidate is built from the UFV.
		return getContext().getCandidateMoveFactory().createCandidateMove(ufv, "splitting this move: " + inCandidateMove, CandidateMoveState.INCLUDED);
	}

	/**
	 * Create or change candidate moves so as to perform a split move via the specified
	 * decking choice.
	 *
	 * How the original candidate move is modified depends on whether the move
	 * is outbound or not.
	 *
	 * For an outbound move, a new candidate move is created from the original start
	 * position to the split stack slot, and the original candidate move is modified
	 * to start at the split stack slot.
	 *
	 * For an inbound or intrastack move, the original candidate move is modified to end
	 * at the split stack slot, and a new candidate move is created from the split stack
	 * slot to the original destination.
	 *
	 * @return The new candidate move created. We may need this with a second
	 * slot chosen via the same decking entry.
	 */
	protected ICandidateMove manageMoveSplitCreation(@NotNull final ICandidateMove inCandidateMove, @NotNull final ChosenSlot inChosenSlot) {

		// This may be a reused candidate. Its waypoints, purpose and transfer type are overwritten
		// below.
		ICandidateMove newCandidateMove = findExistingOrCreateNewCandidateMoveForMoveSplit(inCandidateMove);

		// Add the new candidate move so that it will be included in the scheduling model state.
		_candidateMoves.addCandidateMove(newCandidateMove);

		// The new part of the split move starts with the time horizon of the original move.
		newCandidateMove.setTimeHorizon(inCandidateMove.getTimeHorizon());
		newCandidateMove.setAscMoveRelatedWiGkey(inCandidateMove.getWorkInstructionGkey());
		// Create waypoint for the slot
		IAscWaypoint middleWaypoint = createWaypointForValidSlot(inChosenSlot);
		// The slot is marked as an intrablock split before it is attached to the part that ends
		// there.
		inChosenSlot.setDeckingType(DeckingTypeEnum.INTRABLOCK_SPLIT);
		
		// The new part goes before an outbound move and after any other move, so the original move
		// always keeps its own outer endpoint.
		if (WaMovePurposeEnum.TRANSFER_OUT.equals(inCandidateMove.getMovePurpose())
				|| WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(inCandidateMove.getMovePurpose())) {
			// For an outbound move...

			// Create a new candidate move from the original start to the split stack slot.
			newCandidateMove.setTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
			// Copy the original start before it is replaced by the middle waypoint. Reversing
			// these lines would make both parts start at the slot.
			newCandidateMove.setStartWaypoint(inCandidateMove.getStartWaypoint());
			newCandidateMove.setMovePurpose(WaMovePurposeEnum.SPLIT_INTRASTACK);
			newCandidateMove.setEndWaypoint(middleWaypoint);
			// Modify the original candidate's start point to be the newly-chosen mid-waypoint.
			inCandidateMove.setStartWaypoint(middleWaypoint);

			// The create-WI flag and the chosen slot always go on the part that ends at the middle
			// waypoint. Here that is the new move.
			newCandidateMove.setAscMoveCreateWiToDestination(true);
			// The new part precedes the original for the same unit.
			newCandidateMove.setSucceedingMoveForSameUnit(inCandidateMove);
			newCandidateMove.setSnapshotDeckingChosenSlot(inChosenSlot);

			LOGGER.debug("added first part of split move for outbound move UFV gkey " + inCandidateMove.getUfvGkey());
		} else {
			// inbound or intrastack            
			newCandidateMove.setTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
			// Change the original candidate move's end point to be the slot, and
			// create a new candidate move from the split stack slot to the original destination.
			newCandidateMove.setStartWaypoint(middleWaypoint);
			// Copy the original end before the original is redirected to the middle waypoint. The
			// order of these lines matters.
			newCandidateMove.setEndWaypoint(inCandidateMove.getEndWaypoint()); //final position for container
			newCandidateMove.setMovePurpose(WaMovePurposeEnum.SPLIT_INTRASTACK);

			inCandidateMove.setAscMoveCreateWiToDestination(true);
			inCandidateMove.setEndWaypoint(middleWaypoint);

			// Here the original precedes the new part for the same unit.
			inCandidateMove.setSucceedingMoveForSameUnit(newCandidateMove);
			inCandidateMove.setSnapshotDeckingChosenSlot(inChosenSlot);
			LOGGER.debug("added second part of split move for inbound or intrastack move UFV gkey " + inCandidateMove.getUfvGkey());
		}

		// The new part is accepted on both branches so it reaches the scheduler. The original
		// move's state is not touched here.
		newCandidateMove.setStateAccepted("new move splits should be sent to the scheduler");

		String message = "move for unit (gkey=" + inCandidateMove.getUfvGkey() + ") split to stack " + inChosenSlot.getSlotName();
		inCandidateMove.addAuditMessage(prependClassName(message));
		// The new move is returned so a caller can reuse it for a second slot from the same
		// decking entry.
		return newCandidateMove;
	}
	
	/**
	 * Use the specified candidate move list to create the candidate moves for each 
	 * split. Does nothing by default.
	 * 
	 * @param inMovesNeedSplit - list of candidate moves that could potentially be split to
	 * create more efficient moves.
	 */
	protected void performMovesSplit(@NotNull Collection<ICandidateMove> inMovesNeedSplit) throws BizViolation {
	}
	
	
}
