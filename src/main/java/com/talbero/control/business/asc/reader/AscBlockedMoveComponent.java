/*
 * Marks candidate moves as blocked or deleted before they reach the scheduler, then records the
 * outcome on the model. beforeProcess caches the context's candidate collection, and doRun runs a
 * fixed sequence of passes over it. The passes block accepted moves trapped under deferred moves,
 * block deliveries that follow an unaccepted receival of the same transport, and block road
 * outbound moves whose truck has a suspended receival. They then spread blocking to moves below or
 * sharing a ufv with blocked moves, and delete rehandles with nothing productive below. Each pass
 * reads the states set by the earlier ones, so their order matters.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class AscBlockedMoveComponent extends AbstractAscModelReaderComponent
{
	@Override
	protected void beforeProcess(IAscModelReaderContext inContext)
	{
		super.beforeProcess(inContext);
		// doRun reads _candidateMoves in every pass, so this cache must be filled before doRun
		// runs, or every filter call fails on null.
		_candidateMoves = inContext.getCandidateMoves();
	}

	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation
	{
		_ascModel = inContext.getModel();

		findAndBlockMovesBelowDeferredMoves();
		findAndBlockMovesRelatedMovesIfNeeded();
		findAndBlockMovesRelatedBypassedMoves();
		findAndBlockMovesThatCannotBeExecuted();
		// Once blocking is done, moves under blocked moves are no longer accepted, so a rehandle
		// sitting above them has nothing productive below and is deleted. If this ran earlier,
		// such a rehandle would be kept.
		findAndDeleteUnnecessaryRehandles();  // call AFTER blocking all moves below other blocked moves
		// Recording runs last so the stored sets reflect the final states after blocking and
		// deletion.
		recordBlockedMoveGkeys();
		recordDeferredMoveGkeys();
	}

	protected void recordBlockedMoveGkeys()
	{
		// The count includes every blocked move, but the gkey set only holds moves that have an
		// ASC move entity with a non-null gkey. For example, three blocked moves where one has no
		// entity give count 3 and a set of size 2.
		int blockedMoveCount = 0;
		Set<Serializable> blockedMoveGkeys = new HashSet<Serializable>();

		for (ICandidateMove candidate : _candidateMoves.filter(CandidateMoveState.BLOCKED))
		{
			LOGGER.warn(prependClassName("detects move was BLOCKED: " + candidate));
			blockedMoveCount++;

			if (candidate.hasAscMoveEntity())
			{
				Serializable gkey = candidate.getAscMoveGkey();
				if (gkey != null)
				{
					blockedMoveGkeys.add(gkey);
				}
			}
		}

		getContext().getModel().setOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY", blockedMoveGkeys);
		getContext().getModel().setOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY", blockedMoveCount);
	}

	protected void recordDeferredMoveGkeys()
	{
		// Mirrors recordBlockedMoveGkeys for deferred moves, so here too the count can exceed the
		// size of the gkey set.
		int deferredMoveCount = 0;
		Set<Serializable> deferredMoveGkeys = new HashSet<Serializable>();

		for (ICandidateMove candidate : _candidateMoves.filter(CandidateMoveState.DEFERRED))
		{
			LOGGER.warn(prependClassName("detects move was DEFERRED: " + candidate));
			deferredMoveCount++;

			if (candidate.hasAscMoveEntity())
			{
				Serializable gkey = candidate.getAscMoveGkey();
				if (gkey != null)
				{
					deferredMoveGkeys.add(gkey);
				}
			}
		}

		getContext().getModel().setOptionalProperty("DEFERRED_ASCMOVE_GKEYS_PROPERTY", deferredMoveGkeys);
		getContext().getModel().setOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY", deferredMoveCount);
	}

	protected void findAndBlockMovesBelowDeferredMoves()
	{
		// Compares every deferred move with every accepted move by start waypoint. An accepted
		// move whose start lies under a deferred move's start in the stack is blocked.
		for (ICandidateMove deferredMove : _candidateMoves.filter(CandidateMoveState.DEFERRED))
		{
			for (ICandidateMove acceptedMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED))
			{
				if (deferredMove.getStartWaypoint().isStackedAbove(acceptedMove.getStartWaypoint()))
				{
					String reason = "move is trapped below a deferred move and cannot be sent to the scheduler";
					acceptedMove.setStateBlocked(reason, acceptedMove.getStartWaypoint());
					recordServiceEventsForSchedulerErrors(acceptedMove.getEntityForServiceEvent(), reason);
				}
			}
		}
	}

	/**
	 * Blocks accepted Gate Delivery moves that follow a non-accepted Gate Receival move of the same transport.
	 */
	protected void findAndBlockMovesRelatedMovesIfNeeded()
	{

		// Only receival work instructions of blocked, deferred or excluded moves are examined.
		// Moves without a TRANSPORT_ID are logged and skipped.
		for (ICandidateMove unAcceptedMove : _candidateMoves.filter(Predicates.or(CandidateMoveState.BLOCKED, CandidateMoveState.DEFERRED, CandidateMoveState.EXCLUDED)))
		{
			CandidateMoveState moveState = unAcceptedMove.getState();

			WorkInstruction wi = unAcceptedMove.getWorkInstruction();
			if (wi != null && WiMoveKindEnum.Receival.equals(wi.getWiMoveKind()))
			{
				String unAcceptedMoveTransportId = (String) unAcceptedMove.getOptionalProperty("TRANSPORT_ID");
				if (unAcceptedMoveTransportId == null)
				{
					LOGGER.debug(prependClassName("detected " + moveState + "  move transport ID is null : " + unAcceptedMove));
					continue;
				}
				handleRelatedAcceptedMoves(unAcceptedMove, moveState, unAcceptedMoveTransportId);
			}
		}
	}

	private void handleRelatedAcceptedMoves(ICandidateMove inUnAcceptedMove, CandidateMoveState inMoveState, String inUnAcceptedMoveTransportId)
	{
		// If the unaccepted receival has no Integer TRANSPORT_SEQUENCE, nothing is blocked for it.
		if (inUnAcceptedMove.containsOptionalProperty("TRANSPORT_SEQUENCE", Integer.class))
		{
			int unAcceptedMoveTransportSequence = (Integer) inUnAcceptedMove.getOptionalProperty("TRANSPORT_SEQUENCE");
			for (ICandidateMove acceptedMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED))
			{
				WorkInstruction wi = acceptedMove.getWorkInstruction();

				if (wi != null && WiMoveKindEnum.Delivery.equals(wi.getWiMoveKind()))
				{
					String acceptedTransportID = (String) acceptedMove.getOptionalProperty("TRANSPORT_ID");
					// Accepted deliveries that lack a transport ID or an Integer sequence cannot
					// be ordered against the receival, so they are left untouched.
					if (acceptedTransportID == null || !acceptedMove.containsOptionalProperty("TRANSPORT_SEQUENCE", Integer.class))
					{
						continue;
					}

					int acceptedMoveTransportSequence = (Integer) acceptedMove.getOptionalProperty("TRANSPORT_SEQUENCE");

					// Only later steps of the same transport are blocked, and the comparison is
					// strict. For example, with a receival on T1 at sequence 2, a T1 delivery at
					// sequence 3 is blocked, while T1 deliveries at sequence 1 or 2 stay accepted.
					if (inUnAcceptedMoveTransportId.equals(acceptedTransportID) && acceptedMoveTransportSequence > unAcceptedMoveTransportSequence)
					{
						String reason = inMoveState + "  Gate Receival move is preceding the Gate delivery, so Gate Delivery move cannot be sent to the scheduler";
						acceptedMove.setStateBlocked(reason, acceptedMove.getStartWaypoint());
						recordServiceEventsForSchedulerErrors(acceptedMove.getEntityForServiceEvent(), reason);
					}
				}
			}
		}
	}

	/**
	 * Blocks accepted road delivery moves whose truck also has a suspended Gate Receival work instruction.
	 */
	protected void findAndBlockMovesRelatedBypassedMoves()
	{
		// Groups candidates by truck gkey, keeping insertion order, so the database is queried
		// once per truck rather than once per move.
		Multimap<Long, ICandidateMove> acceptedMovesByTvGkey = LinkedHashMultimap.create();
		// Selects accepted, road-transport, outbound moves that are not already ongoing.
		Predicate<ICandidateMove> candidateMovePredicate = Predicates.and(
				CandidateMoveState.ACCEPTED,
				candidate -> candidate.isTransportTypeRoad(),
				candidate -> candidate.isWiOutbound(),
				Predicates.not((candidate) -> ((ICandidateMove) candidate).isOngoingMove()));

		for (ICandidateMove acceptedMove : _candidateMoves.filter(candidateMovePredicate))
		{
			WorkInstruction acceptedDeliverMoveWi = acceptedMove.getWorkInstruction();
			if (acceptedDeliverMoveWi != null)
			{
				acceptedMovesByTvGkey.put(acceptedDeliverMoveWi.getWiTvGkey(), acceptedMove);
			}
		}

		// For a truck with any suspended receival, every grouped move of that truck is blocked.
		for (Long tvGkey : acceptedMovesByTvGkey.keySet())
		{
			// 1. find any WIs for scheduled Gate Receival WIs for the same tvGkey that are not executable
			if (hasSuspendedReceiveWorkInstructionByTvGkey(tvGkey))
			{
				// 2. block any Gate Delivery WI moves for the same tvGkey
				for (ICandidateMove acceptedMove : acceptedMovesByTvGkey.get(tvGkey))
				{
					String reason = "Gate Delivery cannot be scheduled because there is a Receival for the same truck Gkey >" +
							tvGkey + "< with a WorkInstruction in the suspend state " + acceptedMove.getWorkInstruction().describeWi();

					acceptedMove.setStateBlocked(reason, acceptedMove.getStartWaypoint());
					recordServiceEventsForSchedulerErrors(acceptedMove.getEntityForServiceEvent(), reason);
				}
			}
		}
	}

	protected void findAndBlockMovesThatCannotBeExecuted()
	{

		// Blocking one move can expose others, such as moves stacked under it or moves of the same
		// ufv. The loop therefore repeats until a whole pass blocks nothing.
		boolean repeat = true;
		while (repeat)
		{
			repeat = false;

			for (ICandidateMove move : _candidateMoves.filter(Predicates.and(CandidateMoveState.ACCEPTED, Predicates.not(ICandidateMove.ONGOING))))
			{
				if (blockMoveIfNotExecutable(move))
				{
					repeat = true;
				}
			}
		}
	}

	protected void findAndDeleteUnnecessaryRehandles()
	{

		// Repeats because rehandles can stack on each other. A rehandle above another accepted
		// rehandle is kept on the first pass. Once the lower one is deleted, the next pass deletes
		// the upper one too.
		boolean repeat = true;
		while (repeat)
		{
			repeat = false;

			for (ICandidateMove rehandle : _candidateMoves.filter(Predicates.and(CandidateMoveState.ACCEPTED, ICandidateMove.REHANDLE, Predicates.not(ICandidateMove.ONGOING))))
			{
				if (deleteRehandleIfNotNecessary(rehandle))
				{
					repeat = true;
				}
			}
		}
	}

	protected boolean deleteRehandleIfNotNecessary(ICandidateMove inRehandle)
	{
		IAscWaypoint rehandleStartWaypoint = inRehandle.getStartWaypoint();

		// Any accepted or deferred move counts as work below, including other rehandles. The
		// method returns true only when it deletes the rehandle.
		for (ICandidateMove acceptedMove : _candidateMoves.filter(Predicates.or(CandidateMoveState.ACCEPTED, CandidateMoveState.DEFERRED)))
		{
			if (rehandleStartWaypoint.isStackedAbove(acceptedMove.getStartWaypoint()))
			{
				return false;
			}
		}

		inRehandle.setStateDeleted(prependClassName("rehandle does not have any productive moves below it"));
		return true;
	}

	protected boolean blockMoveIfNotExecutable(ICandidateMove inMove)
	{
		// The stack check runs before the ufv check. The method returns true only when one of them
		// has set the move blocked.
		if (blockMoveIfUnderAnotherBlockedMove(inMove))
		{
			return true;
		}

		if (blockMoveIfUfvHasAnyOtherBlockedMoves(inMove))
		{
			return true;
		}

		return false;
	}

	protected boolean blockMoveIfUnderAnotherBlockedMove(ICandidateMove inMove)
	{
		ICandidateMove blockedMoveAbove = null;

		// Only the first blocked move found above is used for the reason text.
		for (ICandidateMove blockedMove : _candidateMoves.filter(CandidateMoveState.BLOCKED))
		{
			if (blockedMove.getStartWaypoint().isStackedAbove(inMove.getStartWaypoint()))
			{
				blockedMoveAbove = blockedMove;
				break;
			}
		}

		if (blockedMoveAbove == null)
		{
			// No blocking move found
			return false;
		}

		// Both flags come from the blocking move above, not from the move being blocked.
		boolean rehandleFTD = isRehandleFailToDeck(blockedMoveAbove);
		boolean isReeferOrHazmat = isReeferOrHazmat(blockedMoveAbove);

		String reason = "this move is blocked by another move (" + blockedMoveAbove + ')';
		if (rehandleFTD)
		{
			reason += ", rehandle failed to deck";
		}
		if (isReeferOrHazmat)
		{
			reason += ", blocked container is reefer or hazmat";
		}

		// a reefer or hazmat rehandle that failed to deck gets a bypass reason when the config provider allows it
		if (rehandleFTD && isReeferOrHazmat && getContext().getConfigProvider().shouldBypassMoveBlockedByReeferOrHazard())
		{
			// Under the bypass condition the reason is replaced entirely by the constant plus the
			// blocking unit's ID. The move is still set blocked below in every case; only the text
			// differs.
			reason = MOVE_BELOW_BLOCKEDREEFER_OR_HAZARD_MOVE + ". Blocking container: " + blockedMoveAbove.getUfv().getUfvUnit().getUnitId();
			LOGGER.debug("Move " + inMove + ": " + reason + " (if config.provider allows). Blocking move: " + blockedMoveAbove);
		}

		inMove.setStateBlocked(reason, inMove.getStartWaypoint());
		recordServiceEventsForSchedulerErrors(inMove.getEntityForServiceEvent(), reason);
		return true;
	}

	protected boolean isRehandleFailToDeck(ICandidateMove inMove)
	{
		// A missing or non-Boolean property compares unequal to TRUE and therefore reads as false.
		return Boolean.TRUE.equals(inMove.getOptionalProperty("REHANDLE_FAILED_TO_DECK"));
	}

	protected boolean isReeferOrHazmat(ICandidateMove inMove)
	{
		UnitFacilityVisit ufv = inMove.getUfv();
		return AscSchedulerUtils.isReefer(ufv) || AscSchedulerUtils.isHazmat(ufv);
	}

	/*
	 * Blocks the move when another move of the same ufv is blocked and the move has no linked moves or its preceding move is the blocked one.
	 */
	protected boolean blockMoveIfUfvHasAnyOtherBlockedMoves(ICandidateMove inMove)
	{
		// ufvGkey must be non-null because equals is called on it. A move that has only a
		// succeeding link, or whose preceding move is not this blocked move, is not blocked by
		// this check.
		Serializable ufvGkey = inMove.getUfvGkey();

		for (ICandidateMove blockedMove : _candidateMoves.filter(CandidateMoveState.BLOCKED))
		{
			if (ufvGkey.equals(blockedMove.getUfvGkey()))
			{
				// These optional properties link the move to its neighbouring moves for the same
				// ufv.
				ICandidateMove preceedingCandidateMove = (ICandidateMove) inMove.getOptionalProperty("PRECEEDING_CANDIDATE_MOVE");
				ICandidateMove succeedingCandidateMove = (ICandidateMove) inMove.getOptionalProperty("SUCCEEDING_CANDIDATE_MOVE");

				if (preceedingCandidateMove == null && succeedingCandidateMove == null)
				{
					inMove.setStateBlocked(prependClassName("all moves for ufv " + ufvGkey + " will be blocked [no preceeding or succeeding moves]"), inMove.getStartWaypoint());
					return true;
				}
				else if ((preceedingCandidateMove != null) && preceedingCandidateMove.equals(blockedMove))
				{
					inMove.setStateBlocked(prependClassName("all moves for ufv " + ufvGkey + " will be blocked [preceeding move is blocked]"), inMove.getStartWaypoint());
					return true;
				}
			}
		}

		return false;
	}

	protected boolean hasSuspendedReceiveWorkInstructionByTvGkey(Long inWiTvGkey)
	{

		// Existence query for work instructions on the same truck that are receivals and whose
		// suspend state is anything other than NONE.
		final DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");

		dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_TV_GKEY, inWiTvGkey));
		dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.Receival));
		dq.addDqPredicate(PredicateFactory.ne(MovesField.WI_SUSPEND_STATE, WiSuspendStateEnum.NONE));
		boolean hasSuspendededReceiveMoves = HibernateApi.getInstance().existsByDomainQuery(dq);

		if (hasSuspendededReceiveMoves)
		{
			LOGGER.warn(prependClassName("Detected suspended gate receival Moves for the TvGkey >" + inWiTvGkey + "<"));
		}
		return hasSuspendededReceiveMoves;
	}

	@Override
	protected Logger getLogger()
	{
		return LOGGER;
	}

	/**
	 * This is the shared collection that every pass filters. Each pass sees the states changed by
	 * the passes before it.
	 */
	private ICandidateMoveCollection _candidateMoves;
	private static final Logger LOGGER = Logger.getLogger(AscBlockedMoveComponent.class);
	/**
	 * This reason is used when a move sits under a reefer or hazmat rehandle that failed to deck
	 * and the config provider allows the bypass.
	 */
	public static final String MOVE_BELOW_BLOCKEDREEFER_OR_HAZARD_MOVE = "This move is below a blocked reefer or hazard move (rehandle FTD) - WI is bypassed";
}
