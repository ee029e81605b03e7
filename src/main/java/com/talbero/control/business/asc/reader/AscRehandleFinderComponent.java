/*
 * Finds containers in the main stowage block that sit above a container due to be withdrawn,
 * proposes rehandle candidate moves for them, and decks the included ones into new slots. doRun
 * runs a fixed sequence: it collects existing rehandle AscMoves, deletes deferred moves that sit
 * on accepted moves, groups accepted and deferred moves per stack into SingleStackQuery objects,
 * and records excluded stacks and per-unit move counts. It then runs each query, blocks rehandles
 * that should not happen, and decks and accepts the rest. beforeProcess must run first because it
 * fills the fields every later step reads. Existing rehandles that a query reuses are removed from
 * _preExistingRehandles, and those still left at the end are deleted.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.IYardDeckingDataAccessorProvider;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.data.access.IYardDeckingDataAccessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Looks at all of the stacks in the main stowage block and proposes rehandles for containers.
 * </p>
 * <dl>
 * <dt>input:</dt>
 * <dd>all AscMove objects</dd>
 * <dt>output:</dt>
 * <dd>move objects that are rehandles</dd>
 * </dl>
 * <p>
 * If a container needs to be rehandled, associate it to the next move which will cause it to be rehandled.
 * </p>
 */
public class AscRehandleFinderComponent extends AscDeckingComponent
{

	/**
	 * Runs once, before any job steps are executed. If the sub-class needs to perform one-time initialization,
	 * do it here.
	 *
	 * @param inContext used for calling back into the reader framework
	 */
	@Override
	protected void beforeProcess(final IAscModelReaderContext inContext) {
		// Pulls the candidate move collection, main stowage block, yard and waypoint factory out
		// of the context; doRun and all its helpers read these fields, so this has to run before
		// doRun.
		super.beforeProcess(inContext);
		_candidateMoves = inContext.getCandidateMoves();
		_mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
		_yard = (Yard) inContext.getOptionalProperty("YARD_ENTITY");
		_waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
	}

	/**
	 * Returns the logger for this AscComponent instance
	 *
	 * @return logger
	 */
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}


	@Override
	protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
		// The step order matters. Existing rehandles must be gathered before the queries run so
		// createRehandleCandidateMove can reuse them. Deferred moves must be deleted before
		// createQueries so they are not grouped. _moveCountsPerUfv must be filled before the loop
		// below, because blockUnnecessaryRehandleForLoadWi reads it.
		_ascModel = inContext.getModel();

		findPreExistingRehandles();
		handleDeferredMovesThatBlockMovesUnderneath();
		Collection<SingleStackQuery> queries = createQueries();
		findExcludedStacks();
		countCandidateMoves();

		// Collects every candidate returned by every query, whatever its state; the INCLUDED
		// filters further down pick out the ones to block and deck.
		List<ICandidateMove> proposedRehandles = new ArrayList<ICandidateMove>();
		markTime();
		for (SingleStackQuery q : queries) {
			// The returned collection is the query's own _proposedRehandles list, so states
			// changed here are visible wherever that list is read again.
			final Collection<ICandidateMove> rehandleCandidateMoves = q.runQuery();
			List<ICandidateMove> includedRehandleCandidateMoves = new ArrayList<ICandidateMove>();
			proposedRehandles.addAll(rehandleCandidateMoves);
			// For each included rehandle candidate move, update data and related WI.
			for (ICandidateMove rehandle : Iterables.filter(rehandleCandidateMoves, CandidateMoveState.INCLUDED)) {
				// Read-only moves keep their fields and related work instruction as they are, and
				// are not passed to the load-WI urgency check.
				if (rehandle.isAscMoveReadOnly()) {
					continue;
				}
				// updateMoveFields needs the REHANDLE_UFV property and
				// updateRelatedWorkInstruction needs the REHANDLE_QUERY property; runQuery sets
				// both on each rehandle it creates.
				updateMoveFields(rehandle);
				updateRelatedWorkInstruction(rehandle);
				includedRehandleCandidateMoves.add(rehandle);
			}
			//For each included candidate rehandle move with a rail or vessel load wi, check whether there is a more urgent
			//load move below it in the stack.  If there is none, mark the rehandle as blocked
			blockUnnecessaryRehandleForLoadWi(includedRehandleCandidateMoves, q.getAllMovesInThisStack());
		}
		reportTime(Level.TRACE, queries.size() + " rehandle queries completed");
		// The stack with the fewest included or accepted rehandles is added to the stacks the
		// decker must not use. For example, with query counts 3, 0 and 2, the second stack is
		// excluded. The result is null only when there are no queries.
		Serializable stackWithLeastRehandles = findStackWithFewestRehandles(queries);
		if (stackWithLeastRehandles != null) {
			_excludedStacks.add(stackWithLeastRehandles);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("excluded stacks: " + _excludedStacks);
		}

		//Block all rehandles of plugged reefers
		for (ICandidateMove rehandle : Iterables.filter(proposedRehandles, CandidateMoveState.INCLUDED)) {
			blockRehandleIfNotAllowed(rehandle);
		}

		List<ICandidateMove> movesToDeck = new ArrayList<ICandidateMove>();
		for (ICandidateMove rehandle : Iterables.filter(proposedRehandles, CandidateMoveState.INCLUDED)) {
			movesToDeck.add(rehandle);
		}

		// Decks each remaining rehandle. On success the move is accepted; on failure in both
		// decking passes the move is blocked.
		bulkAssignRehandleDecking(movesToDeck);

		// Runs last, so only existing rehandles that no query reused get deleted.
		deleteStaleRehandles();
	}

	/**
	 * Counts the accepted candidate moves per unit. blockUnnecessaryRehandleForLoadWi only checks
	 * whether a unit appears at all, so any count of one or more means the unit already has its
	 * own move.
	 */
	protected void countCandidateMoves() {
		_candidateMoves.filter(CandidateMoveState.ACCEPTED).forEach((ICandidateMove m) -> _moveCountsPerUfv.add(m.getUfv()));
	}

	/**
	 * The TreeMap groups moves by the start stack gkey and yields the queries in key order, so the
	 * gkeys must be mutually comparable. Moves starting outside the main stowage block are
	 * ignored. For example, accepted moves starting in stacks A, A and B give two queries, one
	 * holding two moves and one holding one.
	 */
	protected Collection<SingleStackQuery> createQueries() {
		Map<Serializable, SingleStackQuery> queries = new TreeMap<Serializable, SingleStackQuery>();
		for (ICandidateMove candidateMove : _candidateMoves.filter(Predicates.<ICandidateMove>or(CandidateMoveState.ACCEPTED, CandidateMoveState.DEFERRED))) {
			IAscWaypoint startWaypoint = candidateMove.getStartWaypoint();
			if (startWaypoint.isInMainStowageBlock()) {
				Serializable yardStackGkey = startWaypoint.getBinGkey();
				SingleStackQuery myQuery = queries.get(yardStackGkey);
				if (myQuery == null) {
					myQuery = new SingleStackQuery(yardStackGkey);
					queries.put(yardStackGkey, myQuery);
				}
				myQuery.addCandidateMove(candidateMove);
			}
		}
		return queries.values();
	}

	/**
	 * Works on a sorted copy, highest start tier first, so the topmost rehandle is examined first.
	 * A rehandle is considered only if its unit has no accepted move of its own and has a rail or
	 * vessel load WI with an estimated time. The method returns after the first block, so at most
	 * one rehandle per stack is blocked by each call.
	 */
	protected void blockUnnecessaryRehandleForLoadWi(@NotNull Collection<ICandidateMove> inRehandleMoves, @NotNull List<ICandidateMove> inAllMovesInTheStack) {
		List<ICandidateMove> rehandleMoves = new ArrayList<ICandidateMove>(inRehandleMoves);
		sortByStartTierDescending(rehandleMoves);
		for (ICandidateMove rehandle : rehandleMoves) {
			UnitFacilityVisit ufv = rehandle.getUfv();
			//If ufv is not planned to be in the stack, do not add a work instruction to the rehandle candidate move.
			WorkInstruction wi = getRailOrVesselLoadWorkInstruction(rehandle);
			if (ufv != null && !_moveCountsPerUfv.contains(ufv) && wi != null) {
				// Stores the load WI on the candidate because isMoreUrgentWiPresentBelow reads it
				// back from this property.
				rehandle.setOptionalProperty(REHANLE_CANDIDATE_MOVE_RAIL_OR_VESSEL_LOAD_WI, wi);
				if (!isMoreUrgentWiPresentBelow(rehandle, inAllMovesInTheStack)) {
					blockRehandle(rehandle, "The container with the most urgent wi in the stack should not be rehandled");
					LOGGER.debug("Container " + ufv.getUfvUnit() + " should not be rehandled, since it has the most urgent move in the stack");
					return;
				}
			}
		}
	}

	@Nullable
	protected WorkInstruction getRailOrVesselLoadWorkInstruction(@NotNull ICandidateMove inMove) {
		UnitFacilityVisit ufv = inMove.getUfv();
		UnitYardVisit uyv = ufv.getUyvForYard(_yard);
		List<WorkInstruction> wiList = Lists.reverse(uyv.getSortedMoveChain());
		for (WorkInstruction wi : wiList) {
			LocPosition position = wi.getWiToPosition();
			if (position != null && (position.isVesselPosition() || position.isRailPosition()) && findEstimatedMoveTime(wi) != null) {
				return wi;
			}
		}
		return null;
	}

	/**
	 * Compares the rail or vessel load wi of a rehandle candidate with the accepted rail or vessel load moves stacked
	 * below it, using dispatched work assignments, CHE arrival at the transfer point and estimated move times.
	 *
	 * @param inRehandle           a move identified as a potential rehandle move.
	 * @param inAllMovesInTheStack all candidate moves in the same stack.
	 * @return true if there is a more urgent load move below in the same stack, or if there is no load move below
	 */
	protected boolean isMoreUrgentWiPresentBelow(ICandidateMove inRehandle, List<ICandidateMove> inAllMovesInTheStack) {
		LOGGER.debug("For rehandle move " + inRehandle.getDisplayName() + ", check if there is more urgent wi below");
		// Without a stored load WI there is nothing to compare, so true is returned, which means
		// the caller does not block the rehandle.
		WorkInstruction wi1 = (WorkInstruction) inRehandle.getOptionalProperty(REHANLE_CANDIDATE_MOVE_RAIL_OR_VESSEL_LOAD_WI);
		if (wi1 == null) {
			LOGGER.debug("For rehandle move " + inRehandle.getDisplayName() + ", the wi is null");
			return true;
		}
		// The transfer-point flag for the upper move is only worked out when its WI has a
		// dispatched work assignment; it is true when a transfer time from an AYCO event is found.
		boolean isAtTpToCollectContainer = false;
		IAscWaypoint topWaypoint = inRehandle.getStartWaypoint();
		WorkAssignment disptachedWaForAboveMove = getWorkAssignmentDispatchedForWi(wi1);
		if (disptachedWaForAboveMove != null) {
			isAtTpToCollectContainer = findTransferTimeForItvFromEvent(wi1, "AYCO") != null;
		}
		Date estMvTime1 = findEstimatedMoveTime(wi1);
		boolean noLoadWiBelow = true;
		//checking if there are any moves below this move going to Load/vessel
		for (ICandidateMove move : inAllMovesInTheStack) {
			UnitFacilityVisit ufv2 = move.getUfv();
			if (ufv2 == null) {
				LOGGER.debug("isMoreUrgentWiPresentBelow(false): For move " + move.getDisplayName() + ", the ufv is null");
				return false;
			}
			WorkInstruction wi2 = getMasterWorkInstruction(ufv2);
			if (wi2 == null) {
				LOGGER.debug("isMoreUrgentWiPresentBelow(false): For container " + ufv2.getUfvUnit().getUnitId() + ", the wi is null");
				return false;
			}
			WiMoveKindEnum wiMoveKindEnum = wi2.getWiMoveKind();
			// Only accepted moves that start below this rehandle and are rail or vessel loads take
			// part in the urgency comparison.
			if (topWaypoint.isStackedAbove(move.getStartWaypoint()) &&
					move.isAccepted() &&
					(wiMoveKindEnum.equals(WiMoveKindEnum.RailLoad) || wiMoveKindEnum.equals(WiMoveKindEnum.VeslLoad))) {
				noLoadWiBelow = false;
				WorkAssignment disptachedWaForBelowMove = getWorkAssignmentDispatchedForWi(wi2);
				LOGGER.debug("Wa for Rehandle move " + wi1.describeWi()
						+ " is " + disptachedWaForAboveMove + ", Wa for below move " + wi2.describeWi()
						+ " is " + disptachedWaForBelowMove);
				// A dispatched move below beats an undispatched rehandle.
				if (disptachedWaForAboveMove == null && disptachedWaForBelowMove != null) {
					LOGGER.debug("isMoreUrgentWiPresentBelow(true): " + wi2.describeWi()
							+ "is more urgent than " + wi1.describeWi());
					return true;
				}
				// Reached when the rehandle's WI is undispatched (so, after the check above, the
				// move below is undispatched too) or when both are dispatched.
				if (disptachedWaForAboveMove == null
						|| disptachedWaForAboveMove != null && disptachedWaForBelowMove != null) {
					boolean isCheAtTpForOtherMove = findTransferTimeForItvFromEvent(wi2, "AYCO") != null;
					// Holds when both are dispatched and exactly one is at the transfer point. If
					// only the upper CHE is there, this move below is skipped. If only the lower
					// one is there, the move below wins. Any other combination falls through to
					// the time comparison.
					if (disptachedWaForAboveMove != null
							&& (!isAtTpToCollectContainer || !isCheAtTpForOtherMove)
							&& (isAtTpToCollectContainer || isCheAtTpForOtherMove)) {
						if (isAtTpToCollectContainer && !isCheAtTpForOtherMove) {
							LOGGER.debug("Che not ready for at TP to collect container" + wi1.describeWi());
							continue;
						}
						LOGGER.debug("isMoreUrgentWiPresentBelow(true): " + wi2.describeWi()
								+ "is more urgent than " + wi1.describeWi());
						return true;
					}
					// A rehandle with no estimated time is treated as less urgent than any
					// qualifying load below.
					if (estMvTime1 == null) {
						LOGGER.debug("isMoreUrgentWiPresentBelow(true): The move time is not available for " + wi1.describeWi());
						return true;
					}
					Date estMvTime2 = findEstimatedMoveTime(wi2);
					if (estMvTime2 == null) {
						LOGGER.debug("The move time is not available for " + wi2.describeWi());
						continue;
					}
					// For example, if the rehandle is due at 10:30 and the move below at 10:00,
					// after() is true and the move below is more urgent.
					if (estMvTime1.after(estMvTime2)) {
						LOGGER.debug("isMoreUrgentWiPresentBelow(true): " + wi2.describeWi()
								+ "is more urgent than " + wi1.describeWi());
						return true;
					}
				}
			}
		}
		// False only when at least one qualifying load move was found below and none of them
		// proved more urgent; that is the case in which the caller blocks the rehandle.
		return noLoadWiBelow;
	}

	protected WorkInstruction getMasterWorkInstruction(UnitFacilityVisit inUfv) {
		return TransferZoneDeckerUtils.getMasterWorkInstruction(inUfv.getUyvForYard(_yard));
	}

	protected Date findEstimatedMoveTime(WorkInstruction inWi) {
		return ControlUtils.findEstimatedMoveTime(getContext().getModel().getSnapshotTime(), inWi);
	}

	/**
	 * Returns the ITV work assignment only when it is incomplete and not pending dispatch. A null
	 * WI, a missing assignment, a complete one or one pending dispatch all give null.
	 */
	protected WorkAssignment getWorkAssignmentDispatchedForWi(@Nullable WorkInstruction inMasterWorkInstruction) {
		if (inMasterWorkInstruction == null) {
			return null;
		}
		WorkAssignment agvWa = inMasterWorkInstruction.getWiItvWorkAssignment();
		if (agvWa == null) {
			return null;
		}
		if (agvWa.isWorkAssignmentIncomplete() && !agvWa.getWorkassignmentStatusEnum().equals(WaStatusEnum.PENDING_DISPATCH)) {
			return agvWa;
		}
		return null;
	}

	protected void blockRehandleIfNotAllowed(ICandidateMove inRehandle) {
		// Only plugged reefers are blocked here. The message is built from the unit id and the
		// start position.
		if (inRehandle.isUfvPluggedReefer()) {
			String unitId = inRehandle.getUfv().getUfvUnit().getUnitId();
			String position = inRehandle.getStartPosition().toString();
			UserMessage message = BasicUserMessage.create(ControlPropertyKeys.ASC_SCHEDULER__REHANDLE_BLOCKED_BY_PLUGGED_REEFER,
					new Object[]{unitId, position});
			String reason = ControlUtils.getMessage(message);
			blockRehandle(inRehandle, reason);
		}
	}

	protected void blockRehandle(ICandidateMove inRehandle, String inReason) {
		// Blocks the move at its own start waypoint and records a scheduler-error service event
		// that carries the same reason.
		IAscWaypoint startWaypoint = inRehandle.getStartWaypoint();
		inRehandle.setStateBlocked(inReason, startWaypoint);
		recordServiceEventsForSchedulerErrors(inRehandle.getEntityForServiceEvent(), inReason);
	}

	protected void acceptRehandleMove(ICandidateMove inRehandle) {
		// The end waypoint must already be set, since updateFollowingMove copies it as the start
		// of the move that follows the rehandle.
		inRehandle.setStateAccepted(prependClassName(
				"rehandle accepted, related wi gkey: " + inRehandle.getAscMoveRelatedWiGkey()));
		updateFollowingMove(inRehandle);

	}

	protected void deleteStaleRehandles() {
		// Each existing rehandle still in the set was not claimed by findPreExistingAscMove during
		// this run, so it gets a DELETED candidate.
		for (AscMove move : _preExistingRehandles) {
			ICandidateMove candidateMove = getContext().getCandidateMoveFactory()
					.createCandidateMove(move, "rehandle no longer appears necessary", CandidateMoveState.DELETED);
			_candidateMoves.addCandidateMove(candidateMove);
		}
	}

	protected ICandidateMove createRehandleCandidateMove(UnitFacilityVisit inUfv) {
		// Reuses an existing rehandle AscMove for the unit when there is one and syncs the
		// candidate with it; otherwise a new candidate is made. Both start INCLUDED, and runQuery
		// may change that state afterwards.
		AscMove ascMove = findPreExistingAscMove(inUfv);
		ICandidateMove candidateMove;
		if (ascMove == null) {
			candidateMove = getContext().getCandidateMoveFactory()
					.createCandidateMove(inUfv, "creating a new rehandle", CandidateMoveState.INCLUDED);

		} else {
			candidateMove = getContext().getCandidateMoveFactory()
					.createCandidateMove(ascMove, "using existing rehandle move", CandidateMoveState.INCLUDED);
			syncCandidateMoveWithAscMove(candidateMove, ascMove);
		}
		_candidateMoves.addCandidateMove(candidateMove);
		return candidateMove;
	}

	/**
	 * Linear scan by unit gkey. The first match is removed from the set, so each existing move is
	 * reused at most once and is not deleted later by deleteStaleRehandles.
	 */
	protected AscMove findPreExistingAscMove(UnitFacilityVisit inUfv) {
		Serializable ufvGkey = inUfv.getUfvGkey();
		for (Iterator<AscMove> it = _preExistingRehandles.iterator(); it.hasNext(); ) {
			AscMove move = it.next();
			if (ufvGkey.equals(move.getAscmoveUfvGkey())) {
				it.remove();
				return move;
			}
		}
		return null;
	}

	protected void updateMoveFields(ICandidateMove inCandidateMove) {
		// Needs the REHANDLE_UFV property set by runQuery. The start waypoint is rebuilt from the
		// unit's last known position, and the move has no horizontal transfer.
		UnitFacilityVisit ufv = (UnitFacilityVisit) inCandidateMove.getOptionalProperty(REHANDLE_UFV);
		inCandidateMove.setTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
		inCandidateMove.setMovePurpose(WaMovePurposeEnum.REHANDLE);
		LocPosition fromPosition = ufv.getUfvLastKnownPosition();
		inCandidateMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(fromPosition));
	}

	protected void updateFollowingMove(ICandidateMove inRehandleMove) {
		// The following move is only set when runQuery includes a rehandle ahead of the unit's own
		// move. Read-only following moves keep their start waypoint.
		ICandidateMove followingMove = (ICandidateMove) inRehandleMove.getOptionalProperty(REHANDLE_FOLLOWING_MOVE);
		if (followingMove != null && !followingMove.isAscMoveReadOnly()) {
			followingMove.setStartWaypoint(inRehandleMove.getEndWaypoint());
		}
	}

	protected void updateRelatedWorkInstruction(ICandidateMove inRehandle) {
		// Picks the move with the highest tier strictly below the rehandle's tier among the
		// query's moves that have a WI or a related WI gkey. For example, with the rehandle at
		// tier 4 and candidates at tiers 1 and 3, the tier-3 move is used. On equal tiers the
		// earlier move in the list is kept. The chosen gkey is cast to Long.
		SingleStackQuery query = (SingleStackQuery) inRehandle.getOptionalProperty(REHANDLE_QUERY);
		List<ICandidateMove> movesWhichCouldCauseRehandle = query.getMovesWhichCouldCauseRehandle();
		int rehandleTier = inRehandle.getStartWaypoint().getCoordinates().getTierIndex();
		ICandidateMove relatedMove = null;
		Serializable relatedMoveGkey = null;
		for (ICandidateMove c : movesWhichCouldCauseRehandle) {
			if (!c.hasWorkInstruction() && c.getAscMoveRelatedWiGkey() == null) {
				continue;
			}
			int myTier = c.getStartWaypoint().getCoordinates().getTierIndex();
			if (myTier < rehandleTier) {
				if (relatedMove == null) {
					relatedMove = c;
					if (c.hasWorkInstruction()) {
						relatedMoveGkey = c.getWorkInstruction().getWiGkey();
					} else {
						relatedMoveGkey = c.getAscMoveRelatedWiGkey();
					}
				} else {
					if (myTier > relatedMove.getStartWaypoint().getCoordinates().getTierIndex()) {
						relatedMove = c;
						if (c.hasWorkInstruction()) {
							relatedMoveGkey = c.getWorkInstruction().getWiGkey();
						} else {
							relatedMoveGkey = c.getAscMoveRelatedWiGkey();
						}
					}
				}
			}
		}
		if (relatedMove != null) {
			inRehandle.setAscMoveRelatedWiGkey((Long) relatedMoveGkey);
		} else {
			LOGGER.warn("could not find related work instruction for rehandle: " + inRehandle);
		}
	}

	protected Serializable findStackWithFewestRehandles(Collection<SingleStackQuery> inQueries) {
		// Starts at Integer.MAX_VALUE so the first query always sets a value. Only a strictly
		// smaller count replaces it, so on a tie the first stack in query order wins.
		int minRehandles = Integer.MAX_VALUE;
		Serializable stackGkey = null;
		for (SingleStackQuery q : inQueries) {
			int test = q.countIncludedOrAcceptedRehandles();
			if (test < minRehandles) {
				minRehandles = test;
				stackGkey = q._yardStackGkey;
			}
		}
		return stackGkey;
	}


	/**
	 * Decks in two passes. The first pass respects the ranges of the CHE zones; units that get no
	 * slot, an empty slot list or a fail-to-deck slot go to a second pass without those ranges. If
	 * the first call returns a null map, no unit is redecked or blocked.
	 */
	protected void bulkAssignRehandleDecking(List<ICandidateMove> inCandidateMoveList) throws BizViolation {

		if (inCandidateMoveList.isEmpty()) {
			return;
		}
		// Rows come from the block's bay indexes and columns from its cell indexes.
		IAscBlockRange stowageBlock = getContext().getModel().getASCLayout().getStowageBlock();
		long minColumn = stowageBlock.getFirstCellIndex();
		long maxColumn = stowageBlock.getLastCellIndex();
		long minRow = stowageBlock.getFirstBayIndex();
		long maxRow = stowageBlock.getLastBayIndex();

		List<Serializable> excludedStacks = new ArrayList<Serializable>(_excludedStacks);
		IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");

		List<Serializable> ufvKeyList = new ArrayList<Serializable>();
		for (ICandidateMove move : inCandidateMoveList) {
			ufvKeyList.add(move.getUfvGkey());
		}
		// Counts decker runs, exposed through getRehandleDeckerInvocationCount; the second pass
		// does not increase it.
		_rehandleDeckerInvocationCount++;
		// Before running the rehandle decker, create a list of the cell ranges of all active che's that have this
		// ascBlock in their zone. The decker accounts for these ranges during the deckability checks.
		// An empty list has no effect.
		List<RowColumnRange> cheRangesForAscBlock = createCheRangesForAscBlock();
		Map<Serializable, List<ChosenSlot>> chosenSlotMap = controlManager.findRehandleDeckingSolution(ufvKeyList,
				minRow,
				maxRow,
				minColumn,
				maxColumn,
				excludedStacks,
				null,
				TimeFrame.IMMINENT,
				-1.0,
				false,
				cheRangesForAscBlock,
				false);

		List<Serializable> redeckUfvKeyList = new ArrayList<>();
		ChosenSlot chosenSlot = null;
		if (chosenSlotMap != null) {
			IYardDeckingDataAccessorProvider dataAccessorProvider = (IYardDeckingDataAccessorProvider) PortalApplicationContext.getBean("yardDeckingDataAccessorProvider");
			IYardDeckingDataAccessor dataAccessor = dataAccessorProvider.getYardDeckingDataAccessor();

			for (ICandidateMove move : inCandidateMoveList) {
				Serializable ufvGkey = move.getUfvGkey();
				List<ChosenSlot> slots = chosenSlotMap.get(ufvGkey);
				// Only the first slot is used; the whole list is handed over below as penalties
				// and alternative slots.
				chosenSlot = (slots != null && !slots.isEmpty() ? slots.get(0) : null);
				if (chosenSlot != null && !ControlUtils.isFailToDeck(chosenSlot)) {
					String deckingMessage = "ufv " + ufvGkey + " has been decked as rehandle to tier : " + chosenSlot.getTier() + " in stack: " + chosenSlot.getSlotName();
					move.addAuditMessage(deckingMessage);
					move.setEndWaypoint(createWaypointForValidSlot(chosenSlot));
					// A slot outside the unit's allocations still gets used; the only effect is a
					// recorded service event.
					boolean fitsAllocation = dataAccessor.doesSlotFitAllocations((Long) chosenSlot.getStackKey(), chosenSlot.getTier(), (Long) ufvGkey);
					if (!fitsAllocation) {
						LOGGER.trace("Detected " + chosenSlot.getSlotName() + " does not fit allocations for " + move.getDisplayName() + '.');
						LOGGER.trace("Recording service event CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION");
						recordServiceEventsForSchedulerErrors(move.getEntityForServiceEvent(), REHANDLE_DECKED_NOT_CONSIDERING_ALLOCATIONS, EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION);
					}
					// The end waypoint is set before acceptance, so the following move picks up
					// the new slot.
					acceptRehandleMove(move);
					chosenSlot.setDeckingType(DeckingTypeEnum.INTRABLOCK_REHANDLE);
					chosenSlot.addPenaltiesAndAlternativeSlotsToDeckingDetails(slots);
					move.setSnapshotDeckingChosenSlot(chosenSlot);
				} else {
					redeckUfvKeyList.add(ufvGkey);
				}
			}
		}

		// if we have ufvs to re-deck and the first attempt failed then we try to deck to when the whole block is considered
		if (!redeckUfvKeyList.isEmpty()) {
			// Same bounds and excluded stacks as the first call, but null instead of the CHE
			// ranges, which lets the decker use the whole block.
			chosenSlotMap = controlManager.findRehandleDeckingSolution(redeckUfvKeyList,
					minRow,
					maxRow,
					minColumn,
					maxColumn,
					excludedStacks,
					null,
					TimeFrame.IMMINENT,
					-1.0,
					false,
					null,
					false);
			if (chosenSlotMap != null) {
				// Walks the original list so moves keep their order, skipping units the first pass
				// already decked.
				for (ICandidateMove move : inCandidateMoveList) {
					Serializable ufvGkey = move.getUfvGkey();
					if (!redeckUfvKeyList.contains(ufvGkey)) {
						continue;
					}
					List<ChosenSlot> slots = chosenSlotMap.get(ufvGkey);
					chosenSlot = (slots != null && !slots.isEmpty() ? slots.get(0) : null);
					// A unit that fails again is flagged and blocked, so it stays out of the
					// accepted rehandles.
					if (ControlUtils.isFailToDeck(chosenSlot) || chosenSlot == null) {
						move.setOptionalProperty(REHANDLE_FAILED_TO_DECK, true);
						blockRehandle(move, "rehandle fails to deck");
						continue;
					}
					final String deckingMessage = "ufv " + ufvGkey + " has been decked as rehandle to tier : " + chosenSlot.getTier() + " in stack: " + chosenSlot.getSlotName();
					move.addAuditMessage(deckingMessage);
					move.setEndWaypoint(createWaypointForValidSlot(chosenSlot));
					LOGGER.trace("Decking to whole block. Move " + move.getDisplayName());
					LOGGER.trace("For " + chosenSlot.getSlotName()
							+ " setting move optional property REHANDLE_DECKED_NOT_CONSIDERING_ALLOCATIONS");
					// Flags every unit decked in this pass as decked without checking allocations.
					move.setOptionalProperty(REHANDLE_DECKED_NOT_CONSIDERING_ALLOCATIONS, true);
					chosenSlot.addPenaltiesAndAlternativeSlotsToDeckingDetails(slots);
					acceptRehandleMove(move);
				}
			}
		}
	}

	protected void findExcludedStacks() {
		// Only accepted or deferred moves that are not ongoing are considered. A stack in the main
		// block is excluded when such a move starting there has no work instruction.
		for (ICandidateMove candidateMove : _candidateMoves.filter(Predicates.and(
				Predicates.<ICandidateMove>or(CandidateMoveState.ACCEPTED, CandidateMoveState.DEFERRED),
				Predicates.not(ICandidateMove.ONGOING)))) {
			IAscWaypoint startWaypoint = candidateMove.getStartWaypoint();
			if (startWaypoint.isInMainStowageBlock() && !candidateMove.hasWorkInstruction()) {
				_excludedStacks.add(startWaypoint.getBinGkey());
			}
		}
	}

	protected void findPreExistingRehandles() {
		// Loads the REHANDLE-purpose moves through the entity provider and passes it the gkeys of
		// ongoing moves to filter with.
		IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
		Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();
		_preExistingRehandles.addAll(moveEntityProvider.filterMovesForPurpose(WaMovePurposeEnum.REHANDLE, ongoingMoveGkeys));
	}

	protected void handleDeferredMovesThatBlockMovesUnderneath() {
		// Deletes each deferred move that sits above any accepted, non-ongoing move, and stops at
		// the first match. Without this, the deferred move would block the move below instead of
		// being handled as a rehandle, and createQueries would still group it.
		for (ICandidateMove deferredMove : _candidateMoves.filter(CandidateMoveState.DEFERRED)) {
			IAscWaypoint deferredMoveStartWaypoint = deferredMove.getStartWaypoint();
			for (ICandidateMove acceptedMove : _candidateMoves.filter(
					Predicates.and(
							CandidateMoveState.ACCEPTED,
							Predicates.not(ICandidateMove.ONGOING)))) {
				if (deferredMoveStartWaypoint.isStackedAbove(acceptedMove.getStartWaypoint())) {
					deferredMove.setStateDeleted("deferred move will block moves below it and must be converted to rehandle");
					break;
				}
			}
		}
	}

	// Decides whether the rehandle must be scheduled before the given move, based on the transport sequence for
	// outbound moves with a sequence, and on the EMT times of the moves below otherwise.
	protected boolean isRehandleScheduledBeforeMove(ICandidateMove inExistingMove, Collection<ICandidateMove> inMovesBelow) {
		if (isOutboundMoveWithTransportSequence(inExistingMove)) {
			// Compare against the transport sequences of the moves below.
			return isMoveBelowSequencedBefore(inExistingMove, inMovesBelow);
		} else {
			// Only an ASC initiated move with an earlier EMT move below needs the rehandle first.
			return isInitiatedMoveThatShouldBeRehandledFirst(inExistingMove, inMovesBelow);
		}
	}

	protected boolean isOutboundMoveWithTransportSequence(ICandidateMove inExistingMove) {
		// True only when a transport sequence is present and the move purpose is outbound; a
		// sequence on an inbound move does not count.
		Integer seq = (Integer) inExistingMove.getOptionalProperty("TRANSPORT_SEQUENCE");
		if (seq != null && AscMove.isOutbound(inExistingMove.getMovePurpose())) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isMoveBelowSequencedBefore(ICandidateMove inExistingMove, Collection<ICandidateMove> inMovesBelow) {
		// Moves below on the same transport with a sequence are compared by sequence: for example,
		// own sequence 5 and 3 below gives true. Any other move below is compared by interchange
		// time instead. A move below on the same transport with a higher sequence never falls back
		// to the time check.
		String powName = (String) inExistingMove.getOptionalProperty("TRANSPORT_ID");
		Integer seq = (Integer) inExistingMove.getOptionalProperty("TRANSPORT_SEQUENCE");
		Date moveEmt = inExistingMove.getTransportInterchangeTime();
		for (ICandidateMove mvBelow : inMovesBelow) {
			String powNameBelow = (String) mvBelow.getOptionalProperty("TRANSPORT_ID");
			Integer seqBelow = (Integer) mvBelow.getOptionalProperty("TRANSPORT_SEQUENCE");
			// If there is a move below which has a transport_sequence which is LOWER than the candidate move with a higher seq,
			// then that would indicate a rehandle is needed.
			if (powNameBelow != null && seqBelow != null && powNameBelow.equals(powName)) {
				if (seqBelow < seq) {
					return true;
				}
			} else {
				//The move below has no sequence for the same transport.
				//Use an earlier emt time to indicate that a rehandle is needed.
				Date tempEmt = mvBelow.getTransportInterchangeTime();
				if (tempEmt != null && moveEmt != null && tempEmt.before(moveEmt)) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean isInitiatedMoveThatShouldBeRehandledFirst(ICandidateMove inMove, @NotNull Collection<ICandidateMove> inMovesBelow) {
		// Moves not started by the ASC always give false, whatever lies below them.
		boolean result = inMove.isAscInitiatedMove();
		if (result) {
			result = isMoveBelowWithEarlierEmt(inMove, inMovesBelow);
		}
		return result;
	}

	/**
	 * Returns false when the move has no interchange time. Moves below with no time are ignored,
	 * and the first earlier time found gives true.
	 */
	protected boolean isMoveBelowWithEarlierEmt(ICandidateMove inMove, Collection<ICandidateMove> inMovesBelow) {
		boolean lowerAndEarlierMoveFound = false;
		Date tempEmt;
		Date moveEmt = inMove.getTransportInterchangeTime();
		if (moveEmt != null) {
			for (ICandidateMove c : inMovesBelow) {
				tempEmt = c.getTransportInterchangeTime();
				if (tempEmt != null && tempEmt.before(moveEmt)) {
					lowerAndEarlierMoveFound = true;
					break;
				}
			}
		}
		return lowerAndEarlierMoveFound;
	}

	/**
	 * Holds the moves that start in one stack, added through addCandidateMove, and turns them into
	 * rehandle candidates in runQuery. As an inner class it reads the outer candidate collection
	 * and context directly. runQuery appends to _proposedRehandles, so a second call would add
	 * another set of candidates.
	 */
	protected class SingleStackQuery
	{

		protected SingleStackQuery(Serializable inYardStackGkey) {
			_yardStackGkey = inYardStackGkey;
		}

		protected void addCandidateMove(ICandidateMove inMove) {
			_allMovesInThisStack.add(inMove);
		}

		protected boolean isUfvLocatedInThisYardStack(ICandidateMove inMove) {
			// Compares the bin of the unit's last known position with this stack's gkey; a
			// position with no bin gives false. The move must have a unit.
			LocPosition ufvPosition = inMove.getUfv().getUfvLastKnownPosition();
			AbstractBin bin = ufvPosition.getPosBin();
			return bin != null && _yardStackGkey.equals(bin.getAbnGkey());
		}


		protected List<ICandidateMove> getMovesWhichCouldCauseRehandle() {
			// Leaves out ongoing moves and moves whose unit is not currently in this stack. The
			// result is a fresh list that runQuery sorts in place.
			List<ICandidateMove> movesWhichCouldCauseRehandle = new LinkedList<ICandidateMove>();
			for (ICandidateMove c : _allMovesInThisStack) {
				if (c.isOngoingMove()) {
					continue;
				}
				if (!isUfvLocatedInThisYardStack(c)) {
					continue;
				}
				movesWhichCouldCauseRehandle.add(c);
			}
			return movesWhichCouldCauseRehandle;
		}

		protected YardStack getYardStack() {
			// Reads the block cache from the ASC_BLOCK_CACHE context property and looks the stack
			// up by this query's gkey.
			IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
			return blockCache.getYardStack(_yardStackGkey);
		}

		protected List<ICandidateMove> getAllMovesInThisStack() {
			return _allMovesInThisStack;
		}

		protected Collection<ICandidateMove> runQuery() {
			// Every unit above the lowest withdrawn container gets a rehandle candidate. If it
			// already has an ongoing move it is excluded. If it has no move in this stack it stays
			// INCLUDED from creation. Otherwise it is included only when a move below must go
			// first.
			List<ICandidateMove> movesWhichCouldCauseRehandle = getMovesWhichCouldCauseRehandle();
			YardStack yardStack = getYardStack();
			if (!movesWhichCouldCauseRehandle.isEmpty()) {

				// Since any container above the ones being withdrawn will be rehandled, we find the lowest one of
				// these.
				final int lowestTierIndex = sortByStartTierAscending(movesWhichCouldCauseRehandle);
				IYardInventoryFinder finder = (IYardInventoryFinder) Roastery.getBean("yardInventoryFinder");
				List<UnitFacilityVisit> rehandleUfvs = finder.findUfvsListForYardStackAboveTier(yardStack, lowestTierIndex);

				// Built once per query rather than once per unit.
				List<Serializable> ufvsWithOnGoingMoves = findUfvGkeysForOnGoingMoves();
				for (UnitFacilityVisit ufv : rehandleUfvs) {
					final ICandidateMove rehandleMove = createRehandleCandidateMove(ufv);
					_proposedRehandles.add(rehandleMove);
					rehandleMove.setOptionalProperty(REHANDLE_UFV, ufv);
					rehandleMove.setOptionalProperty(REHANDLE_QUERY, this);

					//If we looked through the ONGs and found one that is for this ufv then we should not be scheduling
					//rehandles since this is a pre-existing ASC ONG already
					if (!ufvsWithOnGoingMoves.isEmpty() && ufvsWithOnGoingMoves.contains(ufv.getPrimaryKey())) {
						rehandleMove.setStateExcluded("rehandle should not be scheduled for an ongoing move UFV " + ufv.getPrimaryKey());
						rehandleMove.setOptionalProperty("ASC_WORKLOAD_IMPACT", "IGNORE - No REH for ASC with ongoing move");
						continue;
					}

					final ICandidateMove otherMove = findPlannedMoveInThisStack(ufv);
					// The rehandle keeps the INCLUDED state it was created with.
					if (otherMove == null) {
						// If we could not find the other move, we do not know how to handle it.
						continue;
					}
					Collection<ICandidateMove> movesBelow = getListOfMovesBelow(otherMove);
					if (isRehandleScheduledBeforeMove(otherMove, movesBelow)) {
						rehandleMove.setStateIncluded("rehandle should be scheduled before " + otherMove);
						// Records the unit's own move so that, on acceptance, its start waypoint
						// can be moved to the rehandle's destination.
						rehandleMove.setOptionalProperty(REHANDLE_FOLLOWING_MOVE, otherMove);
					} else {
						rehandleMove.setStateExcluded("rehandle should not be scheduled before " + otherMove);
					}
				}
			}
			// Counts only this query's included rehandles, for the debug message.
			int nRehandles = Iterables.size(Iterables.filter(_proposedRehandles, CandidateMoveState.INCLUDED));
			if (nRehandles > 0 && LOGGER.isDebugEnabled()) {
				LOGGER.debug("rehandle query finds " + nRehandles + " rehandles for stack: " + yardStack.getAbnName() + " [gkey=" + _yardStackGkey + "]");
			}
			return _proposedRehandles;
		}

		private List<Serializable> findUfvGkeysForOnGoingMoves() {
			// Gathers the unit gkeys of every ongoing candidate move in the whole collection, not
			// just this stack, skipping moves without a unit.
			List<Serializable> ufvGkeys = new ArrayList<Serializable>();
			Predicate predicate = ICandidateMove.ONGOING;
			for (ICandidateMove ongoingMove : _candidateMoves.filter(move -> predicate.test(move))) {
				final Serializable ufvGkey = ongoingMove.getUfvGkey();
				if (ufvGkey != null) {
					ufvGkeys.add(ufvGkey);
				}
			}
			return ufvGkeys;
		}

		protected Collection<ICandidateMove> getListOfMovesBelow(ICandidateMove inMove) {
			// Ongoing moves are skipped with a warning, so they never count as moves below.
			final Collection<ICandidateMove> listOfMovesBelow = new ArrayList<ICandidateMove>();
			final IAscWaypoint topWaypoint = inMove.getStartWaypoint();
			for (ICandidateMove other : _allMovesInThisStack) {
				if (other.isOngoingMove()) {
					LOGGER.warn("located an ongoing move below another move " + other);
					continue;
				}
				if (topWaypoint.isStackedAbove(other.getStartWaypoint())) {
					listOfMovesBelow.add(other);
				}
			}
			return listOfMovesBelow;
		}

		protected int countIncludedOrAcceptedRehandles() {
			return Iterables.size(
					Iterables.filter(
							_proposedRehandles,
							Predicates.<ICandidateMove>or(CandidateMoveState.ACCEPTED, CandidateMoveState.INCLUDED)));
		}

		@Nullable
		protected ICandidateMove findPlannedMoveInThisStack(UnitFacilityVisit inUfv) {
			// Returns the first move in this stack whose unit gkey equals the given unit's gkey,
			// or null when the unit has no move here.
			Long ufvGkey = inUfv.getUfvGkey();
			for (ICandidateMove m : _allMovesInThisStack) {
				if (ufvGkey.equals(m.getUfvGkey())) {
					return m;
				}
			}
			return null;
		}


		/**
		 * Key of the stack this query covers; it is also the key under which
		 * findStackWithFewestRehandles reports the stack.
		 */
		protected final Serializable _yardStackGkey;
		protected final List<ICandidateMove> _allMovesInThisStack = new LinkedList<ICandidateMove>();
		protected final List<ICandidateMove> _proposedRehandles = new LinkedList<ICandidateMove>();
	}

	/**
	 * Orders moves by start tier index; List.sort is stable, so moves on equal tiers keep their
	 * relative order.
	 */
	static final Comparator<ICandidateMove> ASCENDING_TIER = Comparator.comparingInt(m -> m.getStartWaypoint().getCoordinates().getTierIndex());

	static final Comparator<ICandidateMove> DESCENDING_TIER = ASCENDING_TIER.reversed();

	protected static int sortByStartTierAscending(List<ICandidateMove> inMoves) {
		// An empty list yields tier 0 without sorting; runQuery only calls this with a non-empty
		// list.
		if (inMoves.isEmpty()) {
			return 0;
		}
		inMoves.sort(ASCENDING_TIER);
		return inMoves.get(0).getStartWaypoint().getCoordinates().getTierIndex();
	}

	protected static void sortByStartTierDescending(List<ICandidateMove> inMoves) {
		inMoves.sort(DESCENDING_TIER);
	}

	public int getRehandleDeckerInvocationCount() {
		return _rehandleDeckerInvocationCount;
	}

	//This method compiles a list of the active che zone ranges. It does this by finding all zones which have main stowage block
	//as a range and returns those in the list.
	private List<RowColumnRange> createCheRangesForAscBlock() {
		List<RowColumnRange> cheRanges = new LinkedList<RowColumnRange>();
		for (Collection<IAscBlockRange> cheZoneRangeCollection : _cheZoneRangeCollections) {
			for (IAscBlockRange cheZoneRange : cheZoneRangeCollection) {
				if (cheZoneRange.getBlockName().equals(_mainStowageBlock.getAbnName())) {
					RowColumnRange range = new RowColumnRange(cheZoneRange.getFirstBayIndex(), cheZoneRange.getLastBayIndex(),
							cheZoneRange.getFirstCellIndex(), cheZoneRange.getLastCellIndex());
					cheRanges.add(range);
				}
			}
		}
		return cheRanges;
	}

	private int _rehandleDeckerInvocationCount = 0;
	private Yard _yard;
	private StackBlock _mainStowageBlock;
	private ICandidateMoveCollection _candidateMoves;
	private AscBinModelWaypointFactory _waypointFactory;

	/**
	 * Gkeys of the stacks the decker must not use: stacks with moves that have no work
	 * instruction, plus the stack with the fewest rehandles.
	 */
	private final Set<Serializable> _excludedStacks = new HashSet<Serializable>();
	/**
	 * Filled by countCandidateMoves with the units of accepted moves; only membership is read.
	 */
	private final Multiset<UnitFacilityVisit> _moveCountsPerUfv = HashMultiset.create();
	/**
	 * Existing rehandle moves; entries are removed when reused, and the ones left over are deleted
	 * at the end of doRun.
	 */
	protected final Set<AscMove> _preExistingRehandles = new HashSet<AscMove>();

	private static final String REHANDLE_FOLLOWING_MOVE = "REHANDLE_FOLLOWING_MOVE";
	static final String REHANDLE_FAILED_TO_DECK = "REHANDLE_FAILED_TO_DECK";
	/**
	 * Used both as an optional-property key and as the reason text of the allocation service
	 * event.
	 */
	public static final String REHANDLE_DECKED_NOT_CONSIDERING_ALLOCATIONS = "Che rehandled a unit which did not have an allocation range in the block served by this Che";
	/**
	 * Optional-property key under which blockUnnecessaryRehandleForLoadWi stores the load WI for
	 * isMoreUrgentWiPresentBelow.
	 */
	public static final String REHANLE_CANDIDATE_MOVE_RAIL_OR_VESSEL_LOAD_WI = "The rail or vessel load wi associated with a rehandle candidate move";
	private static final String REHANDLE_UFV = "REHANDLE_UFV";
	private static final String REHANDLE_QUERY = "REHANDLE_QUERY";
	private static final Logger LOGGER = Logger.getLogger(AscRehandleFinderComponent.class);

}
