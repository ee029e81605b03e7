package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.BasicCandidateMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.util.AscBinModelWaypointFactory;
import com.talbero.control.portal.optimization.asc.util.IAscBlockCache;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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

public class AscRehandleFinderComponent extends AbstractAscModelReaderComponent {

	/**
	 * This counts decker calls over the life of this instance and is never reset.
	 */
	private int _rehandleDeckerInvocationCount = 0;
	
	@Override
	protected void beforeProcess(IAscModelReaderContext inContext) {
		super.beforeProcess(inContext);
		// These properties are optional and are used later without null checks, so the context
		// must supply them for doRun to work.
		_candidateMoves		= inContext.getCandidateMoves();
		_mainStowageBlock 	= (StackBlock)inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
		_yard				= (Yard)inContext.getOptionalProperty("YARD_ENTITY");
		_waypointFactory	= (AscBinModelWaypointFactory)inContext.getOptionalProperty("WAYPOINT_FACTORY");
	}
	
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}
	
	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
		
		// Find any rehandles scheduled in a prior run of scope
		// These should generally be deleted to avoid persistent duplicates with
		// any newly proposed rehandles.
		findPreExistingRehandles();
		
		// Certain "deferred" moves will block moves beneath and must be re-classified as rehandles
		handleDeferredMovesThatBlockMovesUnderneath();
		
		// Create one query per stack that contains deferred or already accepted moves. If a yard stack is not
		// involved in any moves in the model then no query will be created for it.
		Collection<SingleStackQuery> queries = createQueries();
		
		// Determine the stacks that have a non-ongoing accepted or deferred move with no WI assigned. These stacks
		// should be excluded from receiving rehandles.
		findExcludedStacks();
		
		// Run each stack query to propose rehandles.
		List<ICandidateMove> proposedRehandles = new ArrayList<ICandidateMove>();
		markTime();
		for (SingleStackQuery q : queries) {
			proposedRehandles.addAll(q.runQuery());
		}
		
		// Populate the asc move fields and the related work instruction of each included rehandle.
		for ( ICandidateMove rehandle : Iterables.filter(proposedRehandles, CandidateMoveState.INCLUDED)) {
			if(!rehandle.isAscMoveReadOnly()){
				updateAscMoveFields(rehandle);
				// This reads the origin tier set by updateAscMoveFields, so it must follow that
				// call. Read-only moves keep their existing fields and related work instruction.
				updateRelatedWorkInstruction(rehandle);
			}
		}
		
		reportTime(Level.DEBUG, queries.size() + " rehandle queries completed");
		
		// This runs before blocking or decking, so the count is of rehandles proposed as INCLUDED.
		// The chosen stack is then kept out of decking along with the stacks from
		// findExcludedStacks.
		Serializable stackWithLeastRehandles = findStackWithFewestRehandles(queries);
		if (stackWithLeastRehandles != null) {
			_excludedStacks.add(stackWithLeastRehandles);
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("excluded stacks: " + _excludedStacks);
		}
		

		// Block included rehandles which are not allowed.
		for ( ICandidateMove rehandle : Iterables.filter(proposedRehandles, CandidateMoveState.INCLUDED)) {
			// Blocking changes the state away from INCLUDED, so plugged reefers drop out of the
			// decking list built below.
			blockRehandleIfNotAllowed(rehandle);
		}
		List<ICandidateMove> movesToDeck = new ArrayList<ICandidateMove>();
		for ( ICandidateMove rehandle : Iterables.filter(proposedRehandles, CandidateMoveState.INCLUDED)) {
			movesToDeck.add(rehandle);
		}
		this.bulkAssignRehandleDecking(movesToDeck);
		
		// Only pre-existing rehandles that no query reused are still in the set here, so each one
		// becomes a DELETED candidate move.
		deleteStaleRehandles();
	}

	/**
	 * creates 1 query per stack, based on related candidate moves. only creates a query for stacks for which there is
	 * a relevant candidate move.
	 */
	protected Collection<SingleStackQuery> createQueries() {
		
		// A TreeMap gives a stable stack order by key, so the stack keys must be mutually
		// comparable.
		Map<Serializable, SingleStackQuery> queries = new TreeMap<Serializable, SingleStackQuery>();
		// only create queries for accepted or delayed moves
		for (ICandidateMove candidateMove : _candidateMoves.filter(Predicates.or(CandidateMoveState.ACCEPTED, CandidateMoveState.DEFERRED))) {
			IAscWaypoint startWaypoint = candidateMove.getStartWaypoint();
			// Moves that start outside the main stowage block get no query, so their stacks are
			// never searched.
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
	 * Takes no action if rehandle is allowed. Otherwise, blocks the rehandle. Plugged reefers are not allowed.
	 */
	protected void blockRehandleIfNotAllowed(ICandidateMove inRehandle) {
		UnitFacilityVisit ufv = inRehandle.getUfv();
		if (AscSchedulerUtils.isReefer(ufv)) {
			if (AscSchedulerUtils.isReeferPlugged(ufv)) {
				blockRehandle(inRehandle, "rehandle is a plugged reefer");
			}
		}
	}
	/**
	 * prevents the move from being scheduled by marking the candidate move as blocked at its origin slot.
	 */
	protected void blockRehandle(ICandidateMove inRehandle, String inReason) {

		// The blocked waypoint is built from the origin stack and tier, so updateAscMoveFields
		// must have set them first.
		IAscWaypoint startWaypoint = _waypointFactory.createWaypointForBinGkey(inRehandle.getAscMoveEntity().getAscmoveOriginYardStackGkey(), inRehandle.getAscMoveEntity().getAscmoveOriginTier().intValue());
		inRehandle.setStateBlocked(inReason, startWaypoint);
	}

	protected boolean alreadyHasDestination(ICandidateMove inRehandle) {
		AscMove move = inRehandle.getAscMoveEntity();
		// Both the destination stack and the tier must be present.
		return move != null && move.getAscmoveDestYardStackGkey() != null && move.getAscmoveDestTier() != null;
	}

	/**
	 * marks the asc move as 'accepted' so that is ready to be sent to the scheduler
	 */
	protected void acceptRehandleMove(ICandidateMove inRehandle) {
		// Waypoints are refreshed from the destination just set, before the save.
		// updateFollowingMove then copies this move's destination and end waypoint onto the move
		// that waits for it.
		inRehandle.updateWaypoints();
		HibernateApi.getInstance().save(inRehandle.getAscMoveEntity());
		inRehandle.setStateAccepted(prependClassName("required rehandles should be sent to the scheduler"));
		updateFollowingMove(inRehandle);
	}

	/**
	 * entity asc move is marked deleted.
	 * 
	 */
	protected void deleteStaleRehandles() {
		for (AscMove move : _preExistingRehandles) {
			// The reason given here is recorded on the deleted candidate move.
			BasicCandidateMove candidateMove = new BasicCandidateMove(move, "rehandle no longer appears necessary", CandidateMoveState.DELETED);
			_candidateMoves.addCandidateMove(candidateMove);
		}
	}


	protected ICandidateMove createRehandleCandidateMove(UnitFacilityVisit inUfv) {
		AscMove move = findOrCreateAscMove(inUfv);
		ICandidateMove candidateMove = new BasicCandidateMove(move, "rehandle may be required for " + inUfv, CandidateMoveState.INCLUDED);
		_candidateMoves.addCandidateMove(candidateMove);
		return candidateMove;
	}
	
	protected AscMove findOrCreateAscMove(UnitFacilityVisit inUfv) {
		// TODO: This is an inefficient linear search. Can be switched to a map if needed.
		Serializable ufvGkey = inUfv.getUfvGkey();
		// A pre-existing move is reused only when it is for the same unit and its work assignment
		// is absent or incomplete. Removing it from the set means it cannot be handed out twice
		// and will not be deleted later. Matches tied to a completed assignment stay in the set
		// and are deleted at the end of the run.
		for (Iterator<AscMove> it = _preExistingRehandles.iterator(); it.hasNext(); ) {
			AscMove move = it.next();
			if (ufvGkey.equals(move.getAscmoveUfvGkey())) {
				WorkAssignment wa = move.getAscmoveWorkAssignment();
				if (wa == null || wa.isWorkAssignmentIncomplete()){
					LOGGER.debug("using pre-existing asc move [" + move + "] for ufv rehandle [" + inUfv + "]");
					it.remove();
					return move;
				} else {
					LOGGER.debug("asc move is already completed, tied to WA with non-working state[" 
							+ wa.getWorkassignmentStatusEnum() + "]" + "; continue searching");
				}
				
			}
		}
		return createAscMove();
	}
	
	protected AscMove createAscMove() {
		AscMove move = new AscMove();
		// New rehandle moves always start with the IMMINENT time horizon.
		move.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
		return move;
	}

	protected void updateAscMoveFields(ICandidateMove inCandidateMove) {
		AscMove ascMove = inCandidateMove.getAscMoveEntity();
		// REHANDLE_UFV is set in runQuery right after the candidate move is created.
		UnitFacilityVisit ufv = (UnitFacilityVisit)inCandidateMove.getOptionalProperty(REHANDLE_UFV);
		
		ascMove.setAscmoveYard(_yard);
		ascMove.setAscmoveBlockGkey(_mainStowageBlock.getAbnGkey());
		
		//rehandles are intra-yard moves only.
		ascMove.setAscmoveTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
		
		// Populate common asc_move values
		ascMove.setAscmovePurpose(WaMovePurposeEnum.REHANDLE);
		ascMove.setAscmoveUfvGkey(ufv.getUfvGkey());
		// The work instruction and interchange time are cleared, even on a reused pre-existing
		// move.
		ascMove.setAscmoveWorkInstructionGkey(null);
		ascMove.setAscmoveInterchangeTime(null);

		//source location of the asc move is set here. the destination is set later, when find rehandle method returns
		LocPosition locPosition = ufv.getUfvLastKnownPosition();
		// The origin is taken from the unit's last known position, so that position must have a
		// bin.
		ascMove.setAscmoveOriginYardStackGkey(locPosition.getPosBin().getAbnGkey());
		ascMove.setAscmoveOriginTier(locPosition.getPosTier());
	}
	
	protected void updateFollowingMove(ICandidateMove inRehandleMove) {
		ICandidateMove followingMove = (ICandidateMove)inRehandleMove.getOptionalProperty(REHANDLE_FOLLOWING_MOVE);
		if (followingMove != null && !followingMove.isAscMoveReadOnly()) {
			AscMove rehandleMoveEntity = inRehandleMove.getAscMoveEntity();
			AscMove followingMoveEntity = followingMove.getAscMoveEntity();
			followingMoveEntity.setAscmoveOriginYardStackGkey(rehandleMoveEntity.getAscmoveDestYardStackGkey());
			followingMoveEntity.setAscmoveOriginTier(rehandleMoveEntity.getAscmoveDestTier());
			followingMove.setStartWaypoint(inRehandleMove.getEndWaypoint());
		}
	}
	
	/**
	 * The related work instruction comes from the highest move strictly below the rehandle's tier
	 * that has a work instruction or a related one. For example, a rehandle at tier 4 with such
	 * moves at tiers 1 and 3 gets the one from tier 3. Moves at tier 4 or above are ignored.
	 */
	protected void updateRelatedWorkInstruction(ICandidateMove inRehandle) {

		SingleStackQuery query = (SingleStackQuery)inRehandle.getOptionalProperty(REHANDLE_QUERY);
		List<ICandidateMove> movesWhichCouldCauseRehandle = query.getMovesWhichCouldCauseRehandle();
		int rehandleTier = inRehandle.getAscMoveEntity().getAscmoveOriginTier().intValue();
		ICandidateMove relatedMove = null;
		Serializable relatedMoveGkey = null;
		for (ICandidateMove c : movesWhichCouldCauseRehandle) {
			AscMove ascMove = c.getAscMoveEntity();			
			if(c.hasWorkInstruction() || (null != ascMove && null != ascMove.getAscmoveRelatedWiGkey())) { 
				int myTier = c.getStartWaypoint().getCoordinates().getTierIndex();
				if (myTier < rehandleTier) {
					// Found a lower move
					if (relatedMove == null) {
						relatedMove = c;
						if (c.hasWorkInstruction()) {
							relatedMoveGkey = c.getWorkInstruction().getWiGkey();
						} else {
							relatedMoveGkey = ascMove.getAscmoveRelatedWiGkey();
						}
					} else {
						// Are we higher than the previously identified lower move
						if (myTier > relatedMove.getStartWaypoint().getCoordinates().getTierIndex()) {
							relatedMove = c;
							if (c.hasWorkInstruction()) {
								relatedMoveGkey = c.getWorkInstruction().getWiGkey();
							} else {
								relatedMoveGkey = ascMove.getAscmoveRelatedWiGkey();
							}
						}
					}
				}
			}
		}
		if (null != relatedMove) {
			inRehandle.getAscMoveEntity().setAscmoveRelatedWiGkey((Long)relatedMoveGkey);
		} else {
			LOGGER.warn("could not find related work instruction for rehandle: " + inRehandle);
		}
	}
	/**
	 * From the collection of queries, determine which stack requires the fewest rehandles. If there is a tie, one of the contenders is arbitrarily
	 * returned.
	 */
	protected Serializable findStackWithFewestRehandles(Collection<SingleStackQuery> inQueries) {
		int minRehandles = Integer.MAX_VALUE;
		Serializable stackGkey = null;
		for (SingleStackQuery q : inQueries) {
			int test = q.countIncludedOrAcceptedRehandles();
			// The strict comparison keeps the first stack seen on a tie. Queries come from a
			// TreeMap, so that is the lowest stack key. With no queries this returns null.
			if (test < minRehandles) {
				minRehandles = test;
				stackGkey = q._yardStackGkey;
			}
		}
		return stackGkey;
	}
	
	/**
	 * assign decking location to the move and return true if a slot was found. throws an exception to abort a model reader if there is some
	 * serious error that requires this model reader to stop.
	 */
	protected boolean assignRehandleDecking(ICandidateMove inCandidateMove) throws BizViolation {
		
		AscMove ascMove = inCandidateMove.getAscMoveEntity();
		Long ufvGkey = inCandidateMove.getUfvGkey();
		long minColumn = _mainStowageBlock.getMinColumn();
		long maxColumn = _mainStowageBlock.getMaxColumn();
		long minRow = _mainStowageBlock.getMinRow();
		long maxRow = _mainStowageBlock.getMaxRow();
		// The decker gets a copy, so it cannot change the excluded set.
		List<Serializable> excludedStacks = new ArrayList<Serializable>(_excludedStacks);
		
		IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
		List<Serializable> ufvKeyList = new ArrayList<Serializable>();
		ufvKeyList.add(ufvGkey);
		// The count goes up once per decker call, whether or not a slot is found.
		_rehandleDeckerInvocationCount++;
		Map<Serializable, ChosenSlot> chosenSlotMap = controlManager.findRehandleDeckingSolution(
				ufvKeyList, minRow, maxRow, minColumn, maxColumn, excludedStacks, null, 
				TimeFrame.IMMINENT, -1.0, false);
		ChosenSlot chosenSlot = null;
		
		if(null != chosenSlotMap) {
			chosenSlot = chosenSlotMap.get(ufvGkey);
		}
		
		// A slot without a stack key counts as not found, and the method returns false.
		if (chosenSlot != null && chosenSlot.getStackKey() != null) {
			String deckingMessage = "ufv " + ufvGkey + " has been decked as rehandle to tier : " + chosenSlot.getTier() + " in stack: " + chosenSlot.getSlotName();
			inCandidateMove.addAuditMessage(deckingMessage);
			ascMove.setAscmoveDestYardStackGkey((Long) chosenSlot.getStackKey());
			ascMove.setAscmoveDestTier(chosenSlot.getTier());
			return true;
		} 

		return false;
	}
	
	/**
	 * assign decking location and mark the move accepted or blocked. throws an exception to abort a model reader if there is some serious error that
	 * requires this model reader to stop.
	 */
	protected void bulkAssignRehandleDecking(List<ICandidateMove> inCandidateMoveList) throws BizViolation {

		// An empty list returns before the decker is called, so the invocation count does not go
		// up.
		if(inCandidateMoveList.isEmpty()){
			return;
		}

		long minColumn = _mainStowageBlock.getMinColumn();
		long maxColumn = _mainStowageBlock.getMaxColumn();
		long minRow = _mainStowageBlock.getMinRow();
		long maxRow = _mainStowageBlock.getMaxRow();
		List<Serializable> excludedStacks = new ArrayList<Serializable>(_excludedStacks);
		
		IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
		
		List<Serializable> ufvKeyList = new ArrayList<Serializable>();
		for(ICandidateMove move : inCandidateMoveList){
			ufvKeyList.add(move.getUfvGkey());
		}
		_rehandleDeckerInvocationCount++;
		Map<Serializable, ChosenSlot> chosenSlotMap = controlManager.findRehandleDeckingSolution(
				ufvKeyList, minRow, maxRow, minColumn, maxColumn, excludedStacks, null, 
				TimeFrame.IMMINENT, -1.0, false);
		ChosenSlot chosenSlot = null;
		
		// If the decker returns no map, no move is accepted or blocked, and every move keeps its
		// INCLUDED state.
		if(null != chosenSlotMap) {
			
			for(ICandidateMove move : inCandidateMoveList){
			
				Serializable ufvGkey = move.getUfvGkey();
				chosenSlot = chosenSlotMap.get(ufvGkey);
				
				if (chosenSlot != null && chosenSlot.getStackKey() != null) {
					String deckingMessage = "ufv " + ufvGkey + " has been decked as rehandle to tier : " + chosenSlot.getTier() + " in stack: " + chosenSlot.getSlotName();
					move.addAuditMessage(deckingMessage);
					move.getAscMoveEntity().setAscmoveDestYardStackGkey((Long) chosenSlot.getStackKey());
					move.getAscMoveEntity().setAscmoveDestTier(chosenSlot.getTier());
					this.acceptRehandleMove(move);				
				} else {	
					blockRehandle(move, "rehandle fails to deck");
				} 
			}
		}
	}
	protected void findExcludedStacks() {
		// Only non-ongoing accepted or deferred moves that start in the main stowage block and
		// have no work instruction exclude their stack.
		for (ICandidateMove candidateMove : _candidateMoves.filter(Predicates.and(Predicates.or(CandidateMoveState.ACCEPTED, CandidateMoveState.DEFERRED), Predicates.not(ICandidateMove.ONGOING)))) {
			// Stacks which contain accepted moves with WI's are not excluded, because it is okay to send a rehandle in that
			// situation. However, non-ongoing moves which are accepted due to other rules (most notably, moves with 
			// external destinations) will not have assigned WI's. If we schedule a rehandle to such a stack, we risk having the
			// rehandle immediately executed. Therefore, this stack is excluded.
			IAscWaypoint startWaypoint = candidateMove.getStartWaypoint();
			if (startWaypoint.isInMainStowageBlock()) {
				if (!candidateMove.hasWorkInstruction()) {
					_excludedStacks.add(startWaypoint.getBinGkey());
				}
			}
		}
	}
	
	/**
	 * put the pre-existing, non-ongoing rehandle asc moves of the main stowage block in a collection which can be referenced throughout the
	 * life of the controller.
	 */
	protected void findPreExistingRehandles() {
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _mainStowageBlock.getAbnGkey()));
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.REHANDLE));
		Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();
		// The NOT IN predicate is only added when there are ongoing moves to leave out.
		if (!ongoingMoveGkeys.isEmpty()) {
			dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(ControlField.ASCMOVE_GKEY, ongoingMoveGkeys)));
		}
		_preExistingRehandles.addAll(HibernateApi.getInstance().findEntitiesByDomainQuery(dq));
	}
	
	/**
	 * if a "deferred" move will block moves underneath, instead of delaying (deferring) it, we want to schedule its
	 * "rehandle" prior to moves below. Instead of actually creating a rehandle candidate move, we simply "delete" the ASC move.
	 */
	protected void handleDeferredMovesThatBlockMovesUnderneath() {
		// Look for moves underneath moves which are in the deferred state
		for (ICandidateMove deferredMove : _candidateMoves.filter(CandidateMoveState.DEFERRED)) {
			IAscWaypoint deferredMoveStartWaypoint = deferredMove.getStartWaypoint();
			for (ICandidateMove acceptedMove : _candidateMoves.filter(Predicates.and(CandidateMoveState.ACCEPTED,
																							Predicates.not(ICandidateMove.ONGOING)))) {
				if (deferredMoveStartWaypoint.isStackedAbove(acceptedMove.getStartWaypoint())) {
					// Delete this ASC move; the deferred move blocks the accepted move below it
					deferredMove.setStateDeleted("deferred move will block moves below it and must be converted to rehandle");
				}
			}
			
		}
	}
	
	/**
	 * is the rehandle scheduled before the move already scheduled on the block? if no, then do not rehandle; wait for first move to go first. exception:
	 * if the first move is already initiated, then there is no point in waiting.
	 */
	protected boolean isRehandleScheduledBeforeMove(ICandidateMove inExistingMove, Collection<ICandidateMove> inMovesBelow) {
		// This only delegates; the whole rule is in isInitiatedMoveThatShouldBeRehandledFirst.
		return isInitiatedMoveThatShouldBeRehandledFirst(inExistingMove, inMovesBelow);
	}


	/**
	 * @return true if the move is initiated AND a move with an earlier EMT is located below this one.
	 */
	protected boolean isInitiatedMoveThatShouldBeRehandledFirst(ICandidateMove inMove, @NotNull Collection<ICandidateMove> inMovesBelow) {
		// A planned move that is not initiated always yields false, so the rehandle above it is
		// excluded.
		boolean result = inMove.getAscMoveEntity().isInitiated();
		if (result) {
			result = isMoveBelowWithEarlierEmt(inMove, inMovesBelow);
		}
		return result;
	}
	
	protected boolean isMoveBelowWithEarlierEmt(ICandidateMove inMove, Collection<ICandidateMove> inMovesBelow) {
		boolean lowerAndEarlierMoveFound = false;
		
		// Both interchange times must be non-null. A move below with an equal time does not count
		// as earlier.
		Date moveEmt = inMove.getAscMoveEntity().getAscmoveInterchangeTime();
		for (ICandidateMove c : inMovesBelow) {
			Date tempEmt = c.getAscMoveEntity().getAscmoveInterchangeTime();
			if (tempEmt.before(moveEmt)) {
				lowerAndEarlierMoveFound = true;
				break;
			}
		}
		return lowerAndEarlierMoveFound;
	}
	
	/** query for the rehandles of a single yard stack. it records the intermediate computations of the query.
	 */
	protected class SingleStackQuery {
		
		final protected Serializable 				_yardStackGkey;
		final protected List<ICandidateMove>		_allMovesInThisStack = new LinkedList<ICandidateMove>();
		final protected List<ICandidateMove>		_proposedRehandles = new LinkedList<ICandidateMove>();

		protected SingleStackQuery(Serializable inYardStackGkey) {
			_yardStackGkey = inYardStackGkey;
		}

		protected void addCandidateMove(ICandidateMove inMove) {
			_allMovesInThisStack.add(inMove);
		}

		protected boolean isUfvLocatedInThisYardStack(ICandidateMove inMove) {
			LocPosition ufvPosition = inMove.getUfv().getUfvLastKnownPosition();
			AbstractBin bin = ufvPosition.getPosBin();
			return bin != null && _yardStackGkey.equals(bin.getAbnGkey());
		}

		/**
		 * search for all (non-ongoing) moves in a single stack.
		 */
		protected List<ICandidateMove> getMovesWhichCouldCauseRehandle() {
			List<ICandidateMove> movesWhichCouldCauseRehandle = new LinkedList<ICandidateMove>();

			// Identify moves which could create a rehandle. In other words, moves in which the unit is located in this stack
			for (ICandidateMove c : _allMovesInThisStack) {
				if (c.isOngoingMove()) {
					continue;
				}
				// The unit's last known bin must be this stack. A move only grouped here by its
				// start waypoint is skipped, as is a unit with no bin.
				if (isUfvLocatedInThisYardStack(c)) {
					movesWhichCouldCauseRehandle.add(c);
				}
			}
			return movesWhichCouldCauseRehandle;
		}
		
		protected YardStack getYardStack() {
			
			IAscBlockCache blockCache = (IAscBlockCache)getContext().getOptionalProperty("ASC_BLOCK_CACHE");
			return blockCache.getYardStack(_yardStackGkey);
		}

		protected Collection<ICandidateMove> runQuery() {
			List<ICandidateMove> movesWhichCouldCauseRehandle = getMovesWhichCouldCauseRehandle();
			YardStack yardStack = getYardStack();
			
			if (!movesWhichCouldCauseRehandle.isEmpty()) {
				// Rehandles are the units above the lowest tier that has a candidate move. For
				// example, moves at tiers 2 and 4 make every unit above tier 2 a proposed
				// rehandle.
				int lowestTierIndex = sortByStartTierAscending(movesWhichCouldCauseRehandle);
		

				IYardInventoryFinder finder = (IYardInventoryFinder)Roastery.getBean("yardInventoryFinder");
				List<UnitFacilityVisit> rehandleUfvs = finder.findUfvsListForYardStackAboveTier(yardStack, lowestTierIndex);
				
				for (UnitFacilityVisit ufv : rehandleUfvs) {
					ICandidateMove rehandleMove = createRehandleCandidateMove(ufv);
					_proposedRehandles.add(rehandleMove);
					rehandleMove.setOptionalProperty(REHANDLE_UFV, ufv);
					rehandleMove.setOptionalProperty(REHANDLE_QUERY, this);
					// A unit with no planned move in this stack keeps the INCLUDED state it was
					// created with. Only units that have their own planned move can be excluded or
					// tied to a following move.
					ICandidateMove otherMove = findPlannedMoveInThisStack(ufv);
					if (otherMove != null) {
						Collection<ICandidateMove> movesBelow = getListOfMovesBelow(otherMove);
						if (isRehandleScheduledBeforeMove(otherMove, movesBelow)) {
							rehandleMove.setStateIncluded("rehandle should be scheduled before " + otherMove);
							rehandleMove.setOptionalProperty(REHANDLE_FOLLOWING_MOVE, otherMove);
						}
						else {
							rehandleMove.setStateExcluded("rehandle should not be scheduled before " + otherMove);
						}
					}
				}
			}
			
			
			if (LOGGER.isDebugEnabled()) {
				// Only INCLUDED proposals are counted here. Excluded ones are still returned to
				// the caller.
				int nRehandles = Iterables.size(Iterables.filter(_proposedRehandles, CandidateMoveState.INCLUDED));
				LOGGER.debug("rehandle query finds " + nRehandles + " rehandles for stack: " + yardStack.getAbnName() + " [gkey=" + _yardStackGkey + "]");
			}
			
			// This is the query's own list. Calling runQuery again would add more proposals to it.
			return _proposedRehandles;
		}

		protected Collection<ICandidateMove> getListOfMovesBelow(ICandidateMove inMove) {
			Collection<ICandidateMove> listOfMovesBelow = new ArrayList<ICandidateMove>();

			IAscWaypoint topWaypoint = inMove.getStartWaypoint();
			
			for (ICandidateMove other : _allMovesInThisStack) {
				// Ongoing moves are logged and never counted as below, so they cannot make a
				// rehandle wait.
				if (other.isOngoingMove()) {
					LOGGER.warn("located an ongoing move below another move " + other);
				}
				else {
					if (topWaypoint.isStackedAbove(other.getStartWaypoint())) {
						listOfMovesBelow.add(other);
					}
				}
			}
			return listOfMovesBelow;
		}
		
		protected int countIncludedOrAcceptedRehandles() {
			// ACCEPTED is counted along with INCLUDED, so rehandles that were already accepted
			// still weigh in the fewest-rehandles choice.
			return Iterables.size(Iterables.filter(_proposedRehandles, Predicates.or(CandidateMoveState.ACCEPTED, CandidateMoveState.INCLUDED)));
		}

		/**
		 * @param inUfv
		 * @return the other candidate move that this controller is aware of in the same stack.
		 */
		@Nullable
		protected ICandidateMove findPlannedMoveInThisStack(UnitFacilityVisit inUfv) {
			Long ufvGkey = inUfv.getUfvGkey();
			for (ICandidateMove m : _allMovesInThisStack) {
				if (ufvGkey.equals(m.getUfvGkey())) {
					return m;
				}
			}
			return null;
		}

	}
	
	/**
	 * The caller's list is sorted in place. An empty list returns tier 0.
	 */
	protected static int sortByStartTierAscending(List<ICandidateMove> inMoves) {
		
		if (inMoves.isEmpty()) {
			return 0;
		}
		Collections.sort(inMoves, new Comparator<ICandidateMove>() {
			
			@Override
			public int compare(ICandidateMove inMoveOne, ICandidateMove inMoveTwo) {
				// Integer.compare avoids the overflow that subtracting tier indexes could cause.
				return Integer.compare(
						inMoveOne.getStartWaypoint().getCoordinates().getTierIndex(), 
						inMoveTwo.getStartWaypoint().getCoordinates().getTierIndex());
			}
			
		});
		return inMoves.get(0).getStartWaypoint().getCoordinates().getTierIndex();
	}
	
	public int getRehandleDeckerInvocationCount() {
		return _rehandleDeckerInvocationCount;
	}

	// ASC Scope
	private Yard								_yard;
	private StackBlock							_mainStowageBlock;
	
	private ICandidateMoveCollection 			_candidateMoves;
	private AscBinModelWaypointFactory			_waypointFactory;
	
	private final Set<Serializable>				_excludedStacks = new HashSet<Serializable>();
	protected final Set<AscMove>					_preExistingRehandles = new HashSet<AscMove>();

	private final static String					REHANDLE_FOLLOWING_MOVE = "REHANDLE_FOLLOWING_MOVE";
	private final static String 				REHANDLE_UFV = "REHANDLE_UFV";
	private final static String 				REHANDLE_QUERY = "REHANDLE_QUERY";

	private final static Logger					LOGGER = Logger.getLogger(AscRehandleFinderComponent.class);
}
