package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * This is the base for components that build candidate moves from work instructions. It matches
 * them to stored AscMoves and marks unmatched stored moves as DELETED after processing.
 */
public abstract class AbstractWorkInstructionComponent extends AbstractAscModelReaderComponent {

	protected Set<AscMove> _existingAscMoves;
	protected ICandidateMoveCollection _candidateMoves;
	protected List<StackBlock> _ascBlocks;
	protected List<StackBlock> _transferZoneBlocks;
	protected Yard _yard;
	protected StackBlock _mainStowageBlock;
	protected Date _snapshotTime;
	protected IStackStatusProvider _stackStatusProvider;
	protected AscBinModelWaypointFactory _waypointFactory;

	@Override
	public void run(final IAscModelReaderContext inContext) throws BizViolation {
		// Exceptions are logged rather than propagated so subsequent components still execute.
		try {
			// Only Exception is caught. An Error still propagates.
			super.run(inContext);
		} catch (final Exception t) {
			getLogger().error("throwable trapped in run(), moves for this component will not be processed", t);
		}
	}

	@Override
	protected void beforeProcess(final IAscModelReaderContext inContext) {
		super.beforeProcess(inContext);
		_candidateMoves = inContext.getCandidateMoves();
		final IAscBlockCache blockCache = (IAscBlockCache) inContext.getOptionalProperty("ASC_BLOCK_CACHE");
		_yard = blockCache.getYard();
		_mainStowageBlock = blockCache.getMainStowageBlock();
		_ascBlocks = blockCache.getAllBlocks();
		_transferZoneBlocks = blockCache.getTransferZoneBlocks();
		_stackStatusProvider = (IStackStatusProvider) inContext.getOptionalProperty("STACK_STATUS_PROVIDER");
		_waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
		_snapshotTime = inContext.getModel().getSnapshotTime();
		// This set is consumed by findAndSetExistingAscMove. Whatever is left in it is turned into
		// deletions in afterProcess.
		_existingAscMoves = findExistingAscMoves();
	}

	@Override
	protected void afterProcess(IAscModelReaderContext inContext) {
		// For any remaining existing AscMoves, indicate they are stale.
		deleteStaleAscMoves();
		super.afterProcess(inContext);
	}

	/**
	 * Identify the existing AscMove (if any) corresponding to the new candidate move
	 * based on the work instruction gkey.  If an existing AscMove is found, remove it
	 * from the pre-existing set, to prevent it from being deleted, and up-date the candidate
	 * move information to match.
	 *
	 * The candidate move is expected to have a work instruction.
	 */
	protected void findAndSetExistingAscMove(final ICandidateMove inCandidateMove) {
		
		// The candidate must have a work instruction, otherwise this dereference fails.
		final Serializable wiGkey = inCandidateMove.getWorkInstruction().getWiGkey();
		// See if we can find an existing AscMove corresponding to this candidate move.
		// If so, remove it from the existing move list.
		Iterator<AscMove> iter = _existingAscMoves.iterator();
		while (iter.hasNext()) {
			final AscMove move = iter.next();
			// Only the first match is used. Removing it keeps the move from being deleted and from
			// matching a second candidate.
			if (wiGkey.equals(move.getAscmoveWorkInstructionGkey())) {
				// Update the candidate move from the existing ASCMove to reflect
				// its previous state in the database.
				inCandidateMove.addAuditMessage(Level.TRACE, "found pre-existing AscMove for wi gkey=" + wiGkey);
				// Removal goes through the iterator to avoid a ConcurrentModificationException
				// during the loop.
				iter.remove();
				syncCandidateMoveWithAscMove(inCandidateMove, move); // Makes changes to inCandidateMove
				return;
			}
		}
		inCandidateMove.addAuditMessage(Level.TRACE, "no existing AscMove found");
	}


	/**
	 * Update the state of any remaining/stale entity moves to DELETED.
	 */
	protected void deleteStaleAscMoves() {
		for (AscMove move : _existingAscMoves) {
			// A stored move counts as stale if no candidate claimed it during processing. Each one
			// becomes a separate DELETED candidate.
			final ICandidateMove deletedMove = getContext().getCandidateMoveFactory().createCandidateMove(move, prependClassName("detects stale AscMove"), CandidateMoveState.DELETED);
			getContext().getCandidateMoves().addCandidateMove(deletedMove);
		}
		// Clear the set so the same moves are not deleted again if the method is called again
		_existingAscMoves.clear();
	}


	/**
	 * Get ASC moves corresponding to this component, excluding the ones corresponding to ongoing moves.
	 */
	protected Set<AscMove> findExistingAscMoves() {
		IAscMoveEntityProvider entityProvider = getContext().getAscMoveEntityProvider();
		final Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();
		// The existing moves are kept to detect stale moves at the end of the process.
		// Exclude moves associated with ongoing WAs.
		final Set<AscMove> moves = entityProvider.filterMovesForComponent(getComponentId(), ongoingMoveGkeys);
		// The guard avoids building the message, including the set's string form, when debug
		// logging is off.
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("found " + moves.size() + " pre-existing AscMoves: " + moves);
		}
		return moves;
	} // findExistingAscMoves()

	
	/**
	 * Return all candidate moves that are being excluded from the query, but whose
	 * component ID is the same as the calling subclass instance. 
	 */
	protected Iterable<ICandidateMove> getCandidateMovesFromWiQuery() {
		ICandidateMoveCollection candidateMoves = getContext().getCandidateMoves();
		// A move must be both EXCLUDED and carry this component's id to be returned.
		return candidateMoves.filter(
				Predicates.and(
						CandidateMoveState.EXCLUDED,
						getPredicateForComponentId(getComponentId())));
	}

	/**
	 * Return a predicate to match a single component id.
	 */
	protected Predicate<ICandidateMove> getPredicateForComponentId(final String inComponentId) {
		return new Predicate<ICandidateMove>() {
			@Override
			public boolean apply(ICandidateMove inMove) {
				// A null id matches only moves whose component id is also null.
				return inComponentId == null ? inMove.getComponentId() == null :
						inComponentId.equals(inMove.getComponentId());
			}
		};
	}
	
	/** Subclasses of work instruction component should have a unique component ID string. */
	protected abstract String getComponentId();
	
	/** Sets the disposition to ACCEPTED and adds an audit message indicating why. */
	protected void acceptCandidateMove(final ICandidateMove inMove) {
		inMove.setStateAccepted(prependClassName("accepting move"));
	}

	/**
	 * Return true IFF the stack status of the specified waypoint's bin implies an
	 * asynchronous TP transfer.
	 */
	protected boolean isAsynchronousTP(IAscWaypoint inWaypoint){
		Serializable binGkey = inWaypoint.getBinGkey();
		String stackStatus = _stackStatusProvider.getStackStatus(binGkey);
		return StackStatusUtils.isTpTransferTypeAsync(stackStatus);
	}

	/**
	 * Return true IFF the specified LocPosition is inside a TP slot whose stack status implies
	 * asynchronous.
	 */
	protected boolean isAsynchronousTP(LocPosition inLocPosition){
		AbstractBin bin = inLocPosition.getPosBin();
		// A position with no bin is treated as not asynchronous.
		if (bin == null) {
			return false;
		}
		String stackStatus = _stackStatusProvider.getStackStatus(bin.getAbnGkey());
		return StackStatusUtils.isTpTransferTypeAsync(stackStatus);
	}

	/**
	 * Return TRUE IFF the specified AGV work instruction is associated with an active AGV work assignment
	 * that is NOT  in the pending dispatch state.
	 */
	protected boolean isRelatedAgvWorkAssignmentDispatched(WorkInstruction inAgvWi, ICandidateMove inCandidateMove) throws BizViolation {
		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		WorkAssignment agvWa = controlFinder.findActiveItvWorkAssignment(inAgvWi);
		// If there is no active assignment, the result is false.
		return agvWa != null && !WaStatusEnum.PENDING_DISPATCH.equals(agvWa.getWorkassignmentStatusEnum());
	}

	/**
	 * Exclude an included gate move when an excluded gate move for the same truck
	 * has a lower transport sequence.
	 *
	 * @param inCandidateMoves
	 */
	protected void refineDualRoadMoves(Collection<ICandidateMove> inCandidateMoves) {
		// Every included gate move is compared with every other move, which is quadratic in the
		// list size.
		for(ICandidateMove cmi: inCandidateMoves) { // included move
			WorkInstruction wii = cmi.getWorkInstruction();
			if(wii.isGateMove() && cmi.isIncluded()){
				String idi = (String) cmi.getOptionalProperty("TRANSPORT_ID");
				// A move without a transport id is never excluded by this rule.
				if (idi == null) continue;
				for(ICandidateMove cme: inCandidateMoves) { // excluded move
					if(cme.equals(cmi)) continue;
					if(!cme.isExcluded() || !cme.getWorkInstruction().isGateMove()) continue;
					String ide = (String) cme.getOptionalProperty("TRANSPORT_ID");
					if(ide == null || !idi.equals(ide)) continue; // not same truck
					Integer seqi = cmi.containsOptionalProperty("TRANSPORT_SEQUENCE", Integer.class) ? (Integer) cmi.getOptionalProperty("TRANSPORT_SEQUENCE") : null;
					Integer seqe = cme.containsOptionalProperty("TRANSPORT_SEQUENCE", Integer.class) ? (Integer) cme.getOptionalProperty("TRANSPORT_SEQUENCE") : null;
					// If either sequence is missing, nothing is excluded. Example: for the same
					// truck, an included move with sequence 3 and an excluded move with sequence 2
					// leaves the sequence 3 move excluded. Moves excluded earlier in the pass
					// count as excluded for later ones.
					if(seqi != null && seqe != null && seqi > seqe) {
						// exclude the candidate move whose sequence is too high.
						cmi.setStateExcluded("A later road move cannot be planned if an earliler road move is not yet planned for same truck:" + ide);
					}
				}
			}
		}
	}
}
