package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicates;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.BasicCandidateMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.util.AscBinModelWaypointFactory;
import com.talbero.control.portal.optimization.asc.util.IAscBlockCache;
import com.talbero.control.portal.optimization.asc.util.IStackStatusProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns planned work instructions of the main stowage block into candidate moves, pairs them with
 * stored AscMove entities, and accepts the ones that pass every filter.
 */
public class AscWorkInstructionFinderComponent extends AbstractAscModelReaderComponent {
	
	// Results of this component get added to the candidate moves data structure.

	@Override
	protected void beforeProcess(IAscModelReaderContext inContext){
		
		// The fields set here are read by every later step, so this must run before doRun; the
		// context must carry ASC_BLOCK_CACHE, because the cache is used without a null check.
		super.beforeProcess(inContext);
		
		_configProvider = inContext.getConfigProvider();
		_snapshotTime = inContext.getModel().getSnapshotTime();
		_candidateMoves = inContext.getCandidateMoves();
		
		IAscBlockCache blockCache = (IAscBlockCache)inContext.getOptionalProperty("ASC_BLOCK_CACHE");
		_mainStowageBlock =  blockCache.getMainStowageBlock();
		_yard = blockCache.getYard();
		_yardBinModel = blockCache.getYardBinModel();
		_ascBlocks = blockCache.getAllBlocks();
		_transferBlocksOnly = blockCache.getTransferZoneBlocks();
		_waypointFactory = (AscBinModelWaypointFactory)inContext.getOptionalProperty("WAYPOINT_FACTORY");
		_stackStatusProvider = (IStackStatusProvider)inContext.getOptionalProperty("STACK_STATUS_PROVIDER");

		
		// calculate some absolute-time-based move eligibility values:
		_ascInitiatedMoveTimeFrameEnd = AscSchedulerUtils.getAbsoluteTime(
		    _configProvider.getAscInitiatedMoveTimeFrame(), _snapshotTime);
		
		// All time windows are fixed once from the snapshot time, so every move in a run is judged
		// against the same instant.
		_prepositionMoveTimeFrameStart = AscSchedulerUtils.getAbsoluteTime(
		    _configProvider.getPrepositionTimeFrameStart(), _snapshotTime);
		
		_prepositionMoveTimeFrameEnd = AscSchedulerUtils.getAbsoluteTime(
		    _configProvider.getPrepositionTimeFrameEnd(), _snapshotTime);
		
	}
	
	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
		
		// Queries for work instruction currently planned in the yard. Then
		// candidate moves will be created for these work instructions.
		
		Collection<WorkInstruction> workInstructions = queryPlannedWorkInstructionsNotOngoing();

		
		// create candidate move for each work instruction
		Collection<ICandidateMove> candidateMoves = createCandidateMoves(
				workInstructions);

		
		// find existing AscMove entities of this block that reference work
		// instructions; pair them with the candidates or mark them deleted.
		pairOrDeleteAscMoves();
		
		
		// Categorize each new candidate move, excluding or deferring the ones
		// that cannot be scheduled now.
		for (ICandidateMove m : candidateMoves) {
			// Moves left INCLUDED here are the only ones the loop below updates and may accept.
			categorizeAndExclude(m);
		}
		
		
		// For each new candidate move that is still INCLUDED, bring its asc move
		// up to date and accept it if the stack status allows it.
		for (ICandidateMove move : _candidateMoves.filter(Predicates.and(
				CandidateMoveState.INCLUDED,
				Predicates.in(candidateMoves)))){
				
			// The filter keeps only moves created in this run, so other INCLUDED moves in the
			// shared collection are left alone. Pairing has already run, so a new AscMove is built
			// only when no stored one matched.
			createAscMoveIfRequired(move);

			// Needs from and to positions that both have bins; getPosBin() is dereferenced without
			// a check.
			updateAscMoveFromWorkInstruction(move);

			// Must come before the stack status check, which reads the start and end waypoints.
			move.updateWaypoints();

			if (isStackStatusOk(move)){
				acceptCandidateMove(move, "accepting all work instruction moves that" +
						" are currently included");
			}
		}

	}
	protected void createAscMoveIfRequired(ICandidateMove inMove){

		if (inMove.hasAscMoveEntity() == false){
			AscMove ascMove = new AscMove();
			inMove.addAuditMessage("no pre-existing asc move was" +
					" found for this candidate, creating one now");
			inMove.setAscMoveEntity(ascMove);
		}
	}
	
	
	
	/**
	 * Saves the AscMove entity and then marks the move accepted; the asserts fix the
	 * preconditions.
	 */
	private void acceptCandidateMove(ICandidateMove inMove, String inReason){

		                    assertTrue("candidate move must have a work instruction in order to be accepted", inMove.hasWorkInstruction() );

		
		                    assertTrue("candidate move must have an asc move entity in order to be accepted", inMove.hasAscMoveEntity() );

		
		                    assertTrue("candidate move must be INCLUDED", inMove.isIncluded() );

	

		// Saving first means a failed save never leaves a move marked accepted.
		HibernateApi.getInstance().save(inMove.getAscMoveEntity());
		inMove.setStateAccepted(inReason);

	}
	
	/**
	 * Excludes the move if men are working in or between the bays of its start and end waypoints.
	 * 
	 * @param inMove
	 * @return false if the move was excluded
	 */
	private boolean isStackStatusOk(@NotNull ICandidateMove inMove) {

		WorkInstruction wi = inMove.getWorkInstruction();

		assertNotNull(_stackStatusProvider);
		assertNotNull(wi);

		// A range with men working excludes the move, so it is never accepted in this run.
		if (_stackStatusProvider.rangeHasMenWorking(inMove.getStartWaypoint()
				.getCoordinates().getBayCoord(), inMove.getEndWaypoint()
				.getCoordinates().getBayCoord()) == true) {

			inMove.setStateExcluded("Men working in/between move range (start="
					+ inMove.getStartWaypoint().getCoordinates().getBayCoord()
					+ ", end="
					+ inMove.getEndWaypoint().getCoordinates().getBayCoord()
					+ ")");

			return false;
		}

		return true;
	}

	/**
	 * Queries for all the work instructions planned inwards and outwards of the
	 * block.
	 * 
	 * @return planned WIs, without ongoing and UTR work instructions
	 */
	private Set<WorkInstruction> queryPlannedWorkInstructionsNotOngoing() {

		// for performance monitoring:
		markTime();

		// Queries for all the work instructions planned inwards and outwards of the block.
        List<WorkInstruction> wiList = YardBinInventoryQueryManager.findWorkInstructionPlannedForBin(_mainStowageBlock);
        // The query may return duplicates; the set below keeps each work instruction once and does
        // not keep query order.
        reportTime(Level.DEBUG, "findWorkInstructionPlannedForBin returned " + wiList.size() + " work instructions");


		HashSet<WorkInstruction> wiSet = new HashSet<WorkInstruction>(wiList);

		// ongoing moves are handled elsewhere, drop them from the result
		for (ICandidateMove m : _candidateMoves.filter(ICandidateMove.ONGOING)) {
			// A work instruction already handled as ongoing must not also become a new candidate.
			if (wiSet.remove(m.getWorkInstruction())) {
				LOGGER.warn("query for planned work instructions picked up the ongoing work instruction: "
						+ m.getWorkInstruction());
			}
		}

		Iterator<WorkInstruction> wiIterator = wiSet.iterator();
		while (wiIterator.hasNext()) {
			WorkInstruction wi = wiIterator.next();
			if (isUtrWorkInstruction(wi)) {
				// Removing through the iterator avoids a ConcurrentModificationException on the
				// set.
				wiIterator.remove();
			}
		}

		return wiSet;
	}
	
	private List<ICandidateMove> createCandidateMoves(Collection<WorkInstruction> inWorkInstructions) {

		List<ICandidateMove> myMoves = new ArrayList<ICandidateMove>(inWorkInstructions.size());

		for (WorkInstruction wi : inWorkInstructions) {
			myMoves.add(createCandidateMove(wi));
		}

		return myMoves;
	}

	protected ICandidateMove createCandidateMove(WorkInstruction inWorkInstruction) {

		ICandidateMove myMove = new BasicCandidateMove(inWorkInstruction, prependClassName(
				"inbound/outbound query for work instructions"));
		// Adding to the shared collection right away is required: pairing looks candidates up by
		// work instruction gkey, and a candidate missing there would get its stored AscMove marked
		// DELETED.
		_candidateMoves.addCandidateMove(myMove);
		return myMove;
	}

	/**
	 * This method essentially filters workInstructions into those that could be
	 * either inbound or outbound move
	 *
	 * @param inMove
	 */
	private void categorizeAndExclude(ICandidateMove inMove) {

		WorkInstruction wi = inMove.getWorkInstruction();

		// cache some things for performance (and some for convenience)
		LocPosition wiToPosition = inMove.getWiToPositionCached();
		LocPosition wiFromPosition = inMove.getWiFromPositionCached();

		// WI without from or to position can't be scheduled
		if ((wiToPosition == null) || (wiFromPosition == null)) {

			inMove.setStateExcluded("filter work instruction, because WI from or to position is null [ to position="
					+ wiToPosition + ", from position=" + wiFromPosition + "]");
			return;
		}

		// If both from and to are not in the block then exclude from further
		// consideration
		if (!(inMove.isWiDestinationInStowageBlock() || inMove
				.isWiOriginInStowageBlock())) {

			inMove.setStateExcluded(prependClassName("both from and to positions are not in main stowage block"));
			return;
		}

		if (wi.isGateMove()) {
			// This is a Receive/Deliver Move. Handle appropriately

			TruckStage truckStage = getTruckStage(wi);
			// Only the states set in the cases below change the move; a READY truck whose checks
			// all pass, or an unhandled stage, leaves the state as it is.
			switch (truckStage) {
			case NOT_IN_YARD:
			case DEPARTED_EXCHANGE_LANE: {
				inMove.setStateExcluded("truck not in the yard or departed the exchange lane");
				break;
			}
			case IN_YARD: {
				// deliveries are deferred, receivals are excluded
				if (wi.isGateDelivery()) {
					String message = "truck delivery is in yard but not yet at the exchange lane... marking it deferred";
					inMove.setStateDeferred(message, 
					        _waypointFactory.createWaypointForLocPosition(wiFromPosition));
				} else {
					String message = "truck receival is in yard but not yet at the exchange lane... marking it excluded";
					inMove.setStateExcluded(message);
				}
				break;
			}
			case READY_IN_EXCHANGE_LANE: {
				// A READY stage is only returned when the truck visit gkey is present, so toString
				// is never called on null.
				inMove.setOptionalProperty("TRANSPORT_ID", wi.getWiTvGkey().toString());
				int tranSeq = getTruckTranSequence(wi);
				// Values of zero or below, including -1 for no transaction or no sequence number,
				// are not stored.
				if (tranSeq > 0) 
				    inMove.setOptionalProperty("TRANSPORT_SEQUENCE", tranSeq);
				// Check from & to positions are in the correct blocks
				if (!inMove.isWiDestinationInAscBlock()){
					inMove.setStateExcluded("to position not in asc stack blocks: " + wiToPosition);
					break;
				}
				if (!inMove.isWiOriginInAscBlock()){
					inMove.setStateExcluded("from position not in asc stack blocks: " + wiFromPosition);
					break;
				}

				// Is the to-position same as the from-position?
				if (wiToPosition.isSamePosition(wiFromPosition)) {
				inMove.setStateExcluded("wi to position is the same as the" + " from position [to position=" + wiToPosition + ", from position=" + wiFromPosition + "]");
					break;
				}
				break;
			}
			default:
				LOGGER.error("filtering work instructions, truck stage is not" + " handled in switch statement: " + truckStage + "[wi gkey=" + wi.getWiGkey() + "]");
				break;
			}
		} else {
			// This is NOT a Receive/Deliver Move.
			if (excludeIfFromAndToPositionAreEqual(inMove)) {
			    return;
			}
			boolean isWiOriginInAscBlock = inMove.isWiOriginInAscBlock();
			if (!isWiOriginInAscBlock) {
				inMove.setStateExcluded("fromPosition not in asc stack blocks [from=" + wiFromPosition + "]");
				return;
			}

			// By default, the move is opportunistic

			boolean isMoveOpportunistic = true;
			// Moves into the transfer zone are opportunistic unless they have no next work
			// instruction or its agv work assignment is dispatched.
			boolean isDestinationInTz = inMove.isWiDestinationInTransferZone();
			boolean isDestinationInStowageBlock = inMove.isWiDestinationInStowageBlock();

			// For moves into the transfer zone, look at the follow-up agv work instruction
			if (isDestinationInTz) {
				WorkInstruction nextWi = wi.getNextWorkInstruction();
				if (nextWi == null) {
					isMoveOpportunistic = false;
				} else {

					try {
						// check for work assignment state.
						if (isRelatedAgvWorkAssignmentDispatched(nextWi, inMove) == true) {
							inMove.addAuditMessage("related agv work assignment has been dispatched: " + nextWi);
							isMoveOpportunistic = false;
						} else {

							inMove.addAuditMessage("related agv work assignment has not been dispatched: " + nextWi);
							// The estimated move time of the following agv work instruction
							// replaces the candidate's, so the time windows below judge the
							// handover.
							inMove.setWiEstimatedMoveTime(nextWi.getWiEstimatedMoveTime());
							inMove.setOptionalProperty("ASC_INITIATED_MOVE_AGV_WI", nextWi);

						}
					} catch (Exception exc) {

						// The move stays opportunistic if the agv work assignment can't be found.

						String warnMsg = "An exception occurred" + " while trying to find an active itv work assignment." +
						" This move will be treated as though an agv has *not* been dispatched asc "
						+ wi.describeWi() + "; agv " + nextWi.describeWi() + "; exc=" + exc.toString();

						// A failed lookup keeps the move opportunistic.
						LOGGER.warn(warnMsg);
					}
				}
			}

			if(isDestinationInStowageBlock) {
				// A destination in the stowage block overrides any result above; a destination
				// outside both the transfer zone and the stowage block stays opportunistic.
				isMoveOpportunistic = false;
			}

			// Opportunistic moves are always excluded here; only the flag set on them differs.
			// Moves that are not opportunistic keep their current state.
			if (isMoveOpportunistic) {
				// The estimated move time decides whether the move may be considered later.
				Date wiEstimatedMoveTime = inMove.getWiEstimatedMoveTime();
				if (wiEstimatedMoveTime == null) {
					inMove.setStateExcluded("work instruction does not contain an estimated move time");
					return;
				}

                // mark this move as a candidate to be ASC initiated.
				
				if (wiEstimatedMoveTime.before(_ascInitiatedMoveTimeFrameEnd)) {
					// Checked first, so an estimated move time inside both windows counts as asc
					// initiated, not preposition.
					inMove.setOptionalProperty("ELIGIBLE_INITIATED_MOVE_FLAG", Boolean.TRUE);
					inMove.setStateExcluded("eligible to be an asc initiated move, may be considered later");
					
					
				} else if (wiEstimatedMoveTime.after(_prepositionMoveTimeFrameStart) && wiEstimatedMoveTime.before(_prepositionMoveTimeFrameEnd)) {
					// Only mark move as a preposition candidate if EMT falls in the preposition window.
					
					inMove.setOptionalProperty("ELIGIBLE_PREPOSITION_MOVE_FLAG", Boolean.TRUE);

					// Both window bounds are exclusive: a time equal to the start or end falls
					// through to the branch below.
					inMove.setStateExcluded("eligible to become a preposition move, may be considered later");
					
					
				}else {
					inMove.setStateExcluded("outbound move is not within time frame to be considered by asc scheduler, wiEmt="
					    + wiEstimatedMoveTime);
				}
			}
		}
	}

	/**
	 * Returns true if an associated agv work assignment exists, and is not PENDING_DISPATCH
	 * 
	 * @param inAgvWi
	 * @param inCandidateMove
	 * @return
	 */
	protected boolean isRelatedAgvWorkAssignmentDispatched(WorkInstruction inAgvWi, ICandidateMove inCandidateMove) throws BizViolation {

		final IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");

		WorkAssignment agvWa = controlFinder.findActiveItvWorkAssignment(inAgvWi);

		boolean isAgvWaDispatched = false;

		// A missing work assignment counts as not dispatched; any status other than
		// PENDING_DISPATCH counts as dispatched.
		if ((agvWa != null) && (WaStatusEnum.PENDING_DISPATCH.equals(agvWa.getWorkassignmentStatusEnum()) == false)) {
			isAgvWaDispatched = true;
		}

		return isAgvWaDispatched;
	}

	/**
	 * Determines where the truck of a gate work instruction currently is.
	 * 
	 * @param inWorkInstruction
	 * @return
	 */
	private TruckStage getTruckStage(@NotNull WorkInstruction inWorkInstruction) {
		// Work instruction has no truck visit, so it is NOT IN YARD
		if (inWorkInstruction.getWiTvGkey() == null) {
			LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] has no Truck Transaction gkey [NOT_IN_YARD]");
			return TruckStage.NOT_IN_YARD;
		}

		TruckVisitDetails truckVisitDetails = getTvDetails(inWorkInstruction);
		if (truckVisitDetails == null) {
			LOGGER.warn("WI [gkey=" + inWorkInstruction.getWiGkey() + "] has no Truck Transaction gkey [NOT_IN_YARD]");
			return TruckStage.NOT_IN_YARD;
		}

		// Truck is not in yard if it is not in Yard stage or if the stage is
		// not OK
		if (truckVisitDetails.getTvdtlsNextStageId() == null) {
			LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] has a Truck Transaction, but the Next Stage Id is null [NOT_IN_YARD]");
			return TruckStage.NOT_IN_YARD;
		} else {
			// The stage id is compared in lower case, so "Yard" and "YARD" both match.
			if (!TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus()) || !"yard".equals(truckVisitDetails.getTvdtlsNextStageId().toLowerCase())) {
				LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] Truck Visit Status is not OK or Truck Stage is not 'yard' [NOT_IN_YARD] " + "Truck Visit Status = " + truckVisitDetails.getTvdtlsStatus() + "; " + "Truck Details Next Stage="
						+ truckVisitDetails.getTvdtlsNextStageId());
				return TruckStage.NOT_IN_YARD;
			} else {
				// The truck is only marked as ready if it is in the exchange lane of one of our asc blocks;
				// a lane of another block means IN_YARD.

				ExchangeLane wiExchangeLane = truckVisitDetails.getTvdtlsExchangeLane();
				if (wiExchangeLane != null) {

					String exchangeAreaId = wiExchangeLane.getXchlnXcharea() != null ? wiExchangeLane.getXchlnXcharea().getXchareaId() : null;

					boolean truckIsInDifferentAscBlock = false;

                    if (exchangeAreaId != null) {
                        StackBlock exchangeLaneBlock = StackBlock.findStackBlock(_yardBinModel, exchangeAreaId);
                        // An exchange area with no matching stack block is not treated as a
                        // different block, and the lane checks below still apply.
                        if (exchangeLaneBlock != null && !_ascBlocks.contains(exchangeLaneBlock)) {
                            truckIsInDifferentAscBlock = true;
                        }
                    }

					if (truckIsInDifferentAscBlock) {
						LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] Truck is in not yet in exchange lane for this block [IN_YARD]");
						return TruckStage.IN_YARD;
					}
					
					Date laneInTime = wiExchangeLane.getLaneInLaneTime();
					// A truck not recorded as in the lane, or a lane without a lane-in time, ends
					// as IN_YARD.
					if (laneInTime != null && wiExchangeLane.isCarrierInLane(truckVisitDetails.getCvdCv())) {
						Date laneClearedTime = wiExchangeLane.getLaneClearedTime();
						if (laneClearedTime == null) {
							LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] Lane In Time = " + laneInTime + "; Lane Cleared Time null " + "[READY_IN_EXCHANGE_LANE]");
							return TruckStage.READY_IN_EXCHANGE_LANE;
						} else if (laneClearedTime.before(laneInTime) == false) {
							LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] Lane In Time = " + laneInTime + "; Lane Cleared Time = " + laneClearedTime + " [DEPARTED_EXCHANGE_LANE]");
							return TruckStage.DEPARTED_EXCHANGE_LANE;
						}
					}
				}

				LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] Exchange Lane and/or Lane In Time is null [IN_YARD]");
				return TruckStage.IN_YARD;
			}
		}
	}

	/**
	 * @param inWorkInstruction
	 * @return the truck transaction sequence number, or -1 if there is none
	 */
	private int getTruckTranSequence(@NotNull WorkInstruction inWorkInstruction) {
		int invalidSequence = -1;
		if (inWorkInstruction.getWiTranGkey() != null) {
			TruckTransaction tran = getTruckTransaction(inWorkInstruction);
			// Returns -1 when the transaction or its sequence number is missing.
			return tran != null ? (tran.getTranSeqNbr() != null ? tran.getTranSeqNbr().intValue() : invalidSequence) : invalidSequence;
		}
		LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] has no Truck Transaction gkey");
		return invalidSequence;
	}

	@Nullable
	private TruckVisitDetails getTvDetails(WorkInstruction inWi) {
		if (inWi.getWiTvGkey() == null)
			return null;
		CarrierVisit truckVisit = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, inWi.getWiTvGkey());
		if (truckVisit != null) {
			// Assumes every truck visit has carrier visit details; getCvCvd() is dereferenced
			// without a check.
			return (TruckVisitDetails) Roastery.getHibernateApi().get(TruckVisitDetails.class, truckVisit.getCvCvd().getCvdGkey());
		}
		return null;
	}

	@Nullable
	private TruckTransaction getTruckTransaction(WorkInstruction inWi) {
		if (inWi.getWiTranGkey() == null)
			return null;
		return (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class, inWi.getWiTranGkey());
	}

	/**
	 * Excludes the move if a position is missing or the from and to positions are in the same yard stack.
	 * 
	 * @param inMove
	 * @return true if the move was excluded
	 */
	private boolean excludeIfFromAndToPositionAreEqual(@NotNull ICandidateMove inMove) {

		WorkInstruction wi = inMove.getWorkInstruction();

		// cache some things for performance (and some for convenience)
		LocPosition wiToPosition = inMove.getWiToPositionCached();
		LocPosition wiFromPosition = inMove.getWiFromPositionCached();

		// WI without from or to position can't be scheduled
		if ((wiToPosition == null) || (wiFromPosition == null)) {

			inMove.setStateExcluded("filter work instruction, the from or to position is null [from pos=" + wiFromPosition + ", to pos=" + wiToPosition + "]");
			return true;
		}

		// The from position has to have an associated bin
		// a) if the bin is a yard stack check if the to and from position is
		// having the same stack, if that is the case then don't propagate it
		// b) bins other than yard stacks are not excluded here
		if (wiFromPosition.getPosBin() == null) {
			inMove.addAuditMessage("The from position does not have an associated bin [wi gkey=" + wi.getWiGkey() + ", from pos=" + wiFromPosition + ", to pos=" + wiToPosition + "]");
			// Only bins that are yard stacks can exclude a move here, so a from position without a
			// bin passes.
			return false;
		}

		AbstractBin fromBin = wiFromPosition.getPosBin();
		AbstractBin toBin = wiToPosition.getPosBin();

		if (AbstractBin.isBinInstanceOf(fromBin, YardStack.class)) {
			YardStack owningToYardStack = YardStack.downcast(fromBin);
			// Holds the from stack. A move is excluded only when the to bin is that same stack,
			// e.g. a restow within one stack.
			if (owningToYardStack != null && !owningToYardStack.equals(toBin))
				return false;

			inMove.setStateExcluded("the WI destination is planned to the same Yard Stack as where it is "
					+ "current stowed; to yard stack gkey=" + owningToYardStack
					+ ", to pos=" + wiToPosition + "; from yard stack gkey=" + fromBin.getAbnGkey() 
					+ ", from pos=" + wiFromPosition + "]");
			return true;
		}

		return false;
	}

	/**
	 * Copies the work instruction data into the asc move entity of the candidate.
	 * 
	 * @param inMove
	 */
	protected void updateAscMoveFromWorkInstruction(ICandidateMove inMove) {

		WorkInstruction wi = inMove.getWorkInstruction();
		AscMove ascMove = inMove.getAscMoveEntity();

		
		ascMove.setAscmoveYard(_yard);
		ascMove.setAscmoveBlockGkey(_mainStowageBlock.getAbnGkey());
		ascMove.setAscmoveWorkInstructionGkey(wi.getWiGkey());
		// Runs for reused entities too, so stored values are overwritten with the current work
		// instruction data.
		ascMove.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);

		// cache some things for performance (and some for convenience)
		LocPosition fromPosition = inMove.getWiFromPositionCached();
		ascMove.setAscmoveOriginYardStackGkey(fromPosition.getPosBin().getAbnGkey());
		ascMove.setAscmoveOriginTier(fromPosition.getPosTier());

		// cache some things for performance (and some for convenience)
		LocPosition toPosition = inMove.getWiToPositionCached();

		ascMove.setAscmoveDestYardStackGkey(toPosition.getPosBin().getAbnGkey());
		ascMove.setAscmoveDestTier(toPosition.getPosTier());

		// Calculate and set the move purpose
		WaMovePurposeEnum movePurposeEnum = calculateMovePurpose(inMove);
		ascMove.setAscmovePurpose(movePurposeEnum);

		// Calculate and set the transfer type
		ControlHorizTransferTypeEnum transferType = calculateTransferType(fromPosition, toPosition, movePurposeEnum, inMove.getUfv());
		ascMove.setAscmoveTransferType(transferType);

		// Calculate and set the transfer time, based on purpose
		Date transferTime = findTransferTime(inMove, movePurposeEnum);
		ascMove.setAscmoveInterchangeTime(transferTime);

		// Mark new moves as not initiated.
		ascMove.setAscmoveIsInitiated(Boolean.FALSE);
	}


	/**
	 * Derives the Asc Move purpose: TRANSFER_OUT for outbound WIs, TRANSFER_IN for
	 * inbound WIs and INTRASTACK otherwise.
	 * 
	 * @param inMove
	 */
	@NotNull
	protected WaMovePurposeEnum calculateMovePurpose(ICandidateMove inMove) {

		// Outbound is checked first, so a work instruction that is both outbound and inbound gets
		// TRANSFER_OUT.
		if (inMove.isWiOutbound()) {
			return WaMovePurposeEnum.TRANSFER_OUT;
		} else if (inMove.isWiInbound()) {
			return WaMovePurposeEnum.TRANSFER_IN;
		} else {
			return WaMovePurposeEnum.INTRASTACK;
		}

	}

	private void pairOrDeleteAscMoves() {

		// AscMoves of ongoing moves are left out of the query, so they are neither paired nor
		// deleted here.
		Collection<Serializable> doNotTouchGkeys = getAscMoveGkeysForOngoingMoves();

		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _mainStowageBlock.getAbnGkey()));
		dq.addDqPredicate(PredicateFactory.isNotNull(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY));
		// The NOT IN predicate is added only when there are gkeys, so no empty IN list is built.
		if (doNotTouchGkeys.isEmpty() == false) {
			dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(ControlField.ASCMOVE_GKEY, doNotTouchGkeys)));
		}

		List<AscMove> ascMoves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		Iterator<AscMove> it = ascMoves.iterator();
		while (it.hasNext()) {
			AscMove move = it.next();
			if (move.hasWorkInstruction()) {
				// AscMoves of UTR work instructions are dropped from the list, so they are neither
				// paired nor deleted, matching the UTR filter on planned work instructions.
				if(isUtrWorkInstruction(move.getAscmoveWorkInstruction()))
					it.remove();
			}
		}

		for (AscMove move : ascMoves) {
			Serializable wiGkey = move.getAscmoveWorkInstructionGkey();
			ICandidateMove matching = _candidateMoves.findByWiGkey(wiGkey);
			if (matching != null) {
				// The first AscMove returned for a work instruction is kept; each later one is
				// added as a DELETED candidate.
				if(matching.hasAscMoveEntity())	{
					String duplicateMessage = "duplicate AscMove entities found for work instruction " + matching.getWorkInstruction();
					LOGGER.warn(duplicateMessage);
					_candidateMoves.addCandidateMove(new BasicCandidateMove(move,
							duplicateMessage, CandidateMoveState.DELETED));
				}
				else {
					matching.setAscMoveEntity(move);
				}
			} else {
				// An AscMove whose work instruction has no candidate in the collection is marked
				// DELETED.
				_candidateMoves.addCandidateMove(new BasicCandidateMove(move,
						"found asc move that references work instruction which is no longer found", CandidateMoveState.DELETED));
			}
		}
	}

	/**
	 * Finds the transfer time of the move: none for intrastack moves, the exchange lane
	 * time for gate moves, the previous itv work instruction for inbound moves and the
	 * next itv work instruction for outbound moves. Falls back to a default value.
	 * 
	 * @param inMove
	 * @param inMovePurpose
	 * @return
	 */
	protected Date findTransferTime(ICandidateMove inMove, WaMovePurposeEnum inMovePurpose) {

		if (AscMove.isIntrastack(inMovePurpose)){

			return null;
			
		} else {
			
			Date transferTime = null;

			WorkInstruction ascWi = inMove.getWorkInstruction();

			if (ascWi.isGateMove()) {
				
				transferTime = findTransferTimeForGateMove(inMove, inMovePurpose);

						
			} else if (AscMove.isInbound(inMovePurpose)){
					
				WorkInstruction previous = ascWi.getPreviousWorkInstruction();
				if (previous == null){
					LOGGER.warn("findTransferTime, cannot locate previous work instruction for " + ascWi);
				} else {
					transferTime = findTransferTimeForInboundItv(previous);
				}

				// An inbound unit already in the transfer zone with no itv time may move at once,
				// so it gets the ready default instead of the unknown-case default.
				if (transferTime == null && isUfvInTransferZone(ascWi.getWiUfv())) {
					LOGGER.debug("findTransferTime for inbound move:" + " unit is already in transfer zone, transfer may proceed immediately: "
							+ ascWi);
					transferTime = getDefaultTransferTimeForReadyInboundMove();
				}

			} else if (AscMove.isOutbound(inMovePurpose)){
					
				WorkInstruction agvWi = ascWi.getNextWorkInstruction();
				if (agvWi == null) {
					LOGGER.warn("findTransferTime, cannot locate next work instruction for " + ascWi);
				} else {
					transferTime = findTransferTimeForOutboundItv(agvWi);
				}
			}


			// Every move that is not intrastack ends with a non-null time; only intrastack moves
			// return null.
			if (transferTime == null) {
				transferTime = getDefaultTransferTimeForUnknownCases();
				LOGGER.warn("transfer time estimate was null, using default" + " value of: " + transferTime);
			}

			inMove.addAuditMessage(prependClassName("transfer time " + transferTime));

			return transferTime;
		}
	}

	@Nullable
	protected Date findTransferTimeForGateMove(ICandidateMove inMove, WaMovePurposeEnum inMovePurpose) {
		WorkInstruction ascWi = inMove.getWorkInstruction();
		Date transferTime = null;

		TruckVisitDetails truckVisitDetails = getTvDetails(ascWi);
		// Gate moves reach this only after a READY stage, which needs truck visit details.
		assertNotNull("The truck visit details for the wi with gkey " + ascWi.getWiGkey() + " is null",
				truckVisitDetails);

		if (TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus()) &&
			"yard".equals(truckVisitDetails.getTvdtlsNextStageId().toLowerCase())) {

			ExchangeLane wiExchangeLane = truckVisitDetails.getTvdtlsExchangeLane();
			Date laneInTime = wiExchangeLane.getLaneInLaneTime();
			Date laneClearedTime = wiExchangeLane.getLaneClearedTime();
		
	        // Set the time to the lane in lane time if the lane has not yet been cleared
			if (laneClearedTime == null) {
			    transferTime = laneInTime;
			}
		}

		if (transferTime == null){
			LOGGER.warn("findTransferTimeForGateMove fails to find transfer time");	
		}

		return transferTime;
	}

	private enum TruckStage {
		NOT_IN_YARD,
		IN_YARD,
		READY_IN_EXCHANGE_LANE,
		DEPARTED_EXCHANGE_LANE,
	}

	private Yard _yard;
	private YardBinModel _yardBinModel;
	private StackBlock _mainStowageBlock;
	private ICandidateMoveCollection _candidateMoves;
	private IAscConfigurationProvider _configProvider;
	private Date _snapshotTime;
	private AscBinModelWaypointFactory _waypointFactory;
	private IStackStatusProvider _stackStatusProvider;
	private Date _ascInitiatedMoveTimeFrameEnd;
	private Date _prepositionMoveTimeFrameStart;
	private Date _prepositionMoveTimeFrameEnd;
	
	private List<StackBlock> _ascBlocks;
	private List<StackBlock> _transferBlocksOnly;
	
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	private static final Logger LOGGER = Logger.getLogger(AscWorkInstructionFinderComponent.class);
	
}
