/*
 * Decides which candidate moves of the AGV, transfer-zone and road components this scheduler
 * reader keeps, defers or excludes, and fills in the scheduling fields of the moves it keeps.
 * beforeProcess must run before doRun, because it caches the configuration provider, the yard bin
 * model, the transfer-zone blocks and three absolute time bounds that the classification reads.
 * doRun first switches those components' excluded moves back to included and links each one to a
 * pre-existing AscMove. It then classifies every move and refines dual road moves. Each move still
 * included gets its waypoints, move purpose, transfer type and transfer time before it is
 * accepted.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.rtg.model.truck.BasicTruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gate moves are classified by the stage of their road truck, read from truck visit details. Other
 * moves are classified by their origin, by a transfer-zone or stowage destination, by the related
 * AGV work instruction and by their estimated move time.
 */
public class AscidWorkInstructionComponent extends AbstractWorkInstructionComponent {
    
    /**
     * Stages of a gate move's truck as returned by getTruckStage. categorizeAndExclude switches on
     * the stage: only READY_IN_EXCHANGE_LANE can leave a gate move included, and IN_YARD can defer
     * a delivery.
     */
    private enum TruckStage {
        NOT_IN_YARD,
        IN_YARD,
        READY_IN_EXCHANGE_LANE,
        DEPARTED_EXCHANGE_LANE
    }
    
	private static final Logger LOGGER = Logger.getLogger(AscidWorkInstructionComponent.class); 

	
	// shared instance variables
	private YardBinModel _yardBinModel;
	/**
	 * Set in beforeProcess and read again in categorizeAndExclude to check whether AGV load swaps
	 * at the ASC are allowed.
	 */
	private IAscConfigurationProvider _configProvider;
	
	
	
	/**
	 * Upper bound for ASC-initiated moves, built by AscSchedulerUtils.getAbsoluteTime from the
	 * configured time frame and the snapshot time. An opportunistic move whose estimated move time
	 * is strictly before it is flagged ELIGIBLE_INITIATED_MOVE_FLAG.
	 */
	private Date _ascInitiatedMoveTimeFrameEnd;
	/**
	 * Start and end of the preposition window. Both bounds are exclusive in categorizeAndExclude,
	 * so an estimated move time exactly equal to either bound fails the preposition test.
	 */
	private Date _prepositionMoveTimeFrameStart;
	private Date _prepositionMoveTimeFrameEnd;

	
	// Shared
	private List<StackBlock> _transferBlocksOnly;
    
    
    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        // The superclass runs first; the time bounds below are then built from the inherited
        // _snapshotTime.
        super.beforeProcess(inContext);
        _configProvider = inContext.getConfigProvider();
                
        // The block cache is read from an optional context property and cast. If the property is
        // absent, the next line fails with a NullPointerException.
        IAscBlockCache blockCache = (IAscBlockCache)inContext.getOptionalProperty("ASC_BLOCK_CACHE");
        _yardBinModel = blockCache.getYardBinModel();
        
        _transferBlocksOnly = blockCache.getTransferZoneBlocks();
        
        
        // categorizeAndExclude tests this bound before the preposition window. A move that falls
        // in both therefore gets only the initiated-move flag.
        _ascInitiatedMoveTimeFrameEnd = AscSchedulerUtils.getAbsoluteTime(_configProvider.getAscInitiatedMoveTimeFrame(), _snapshotTime);
        
        _prepositionMoveTimeFrameStart = AscSchedulerUtils.getAbsoluteTime(_configProvider.getPrepositionTimeFrameStart(), _snapshotTime);
        
        
        _prepositionMoveTimeFrameEnd = AscSchedulerUtils.getAbsoluteTime(_configProvider.getPrepositionTimeFrameEnd(), _snapshotTime);
	}

    @Override
    protected String getComponentId() {
        // Returns a constant. Lookups in this class use the three literal component ids instead.
        return "NOT_USED";
    }

    
    
    @Override
    protected Set<AscMove> findExistingAscMoves() {
        
        // Collects the stored AscMoves of the three components for the ongoing move gkeys. The
        // HashSet merges any move returned by more than one filter, going by AscMove equality.
        Set<AscMove> moves = new HashSet<AscMove>();
        IAscMoveEntityProvider entityProvider = getContext().getAscMoveEntityProvider();
        Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();
        
        moves.addAll(entityProvider.filterMovesForComponent("AGV_MOVE_COMPONENT", ongoingMoveGkeys));
        moves.addAll(entityProvider.filterMovesForComponent("TZ_MOVE_COMPONENT", ongoingMoveGkeys));
        moves.addAll(entityProvider.filterMovesForComponent("ROAD_MOVE_COMPONENT", ongoingMoveGkeys));

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("found " + moves.size() + " pre-existing AscMoves: "  + moves);
        }

        return moves;
    }

    /**
     * Collects the EXCLUDED moves of the AGV, transfer-zone and road components and switches each
     * one back to included, so this reader overrides those exclusions and then applies its own
     * rules. The state change happens while collecting, so a second call only finds moves that
     * have been excluded again since the first call.
     */
    protected List<ICandidateMove> findCandidateMovesManagedByThisComponent() {
        List<ICandidateMove> moves = new ArrayList<ICandidateMove>();

        // find all excluded moves of the agv, transfer zone and road components
        Iterables.addAll(moves, _candidateMoves.filter(Predicates.and(CandidateMoveState.EXCLUDED, getPredicateForComponentId("AGV_MOVE_COMPONENT"))));
        Iterables.addAll(moves, _candidateMoves.filter(Predicates.and(CandidateMoveState.EXCLUDED, getPredicateForComponentId("TZ_MOVE_COMPONENT"))));
        Iterables.addAll(moves, _candidateMoves.filter(Predicates.and(CandidateMoveState.EXCLUDED, getPredicateForComponentId("ROAD_MOVE_COMPONENT"))));

        // set each move to included
        for (ICandidateMove m : moves) {
            m.setStateIncluded(Level.TRACE, "imminent scheduler includes work instruction moves by default");
        }
        
        return moves;
    }
    
    
    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        _ascModel = inContext.getModel();
        
        // compare submitted with in flight
        Collection<ICandidateMove> myMoves = findCandidateMovesManagedByThisComponent();
        // Every move is linked to its existing AscMove before any move is classified.
        for (ICandidateMove m : myMoves) {
            findAndSetExistingAscMove(m);
        }
        for (ICandidateMove m : myMoves) {
            
            // May exclude the move or defer it. Only moves still included after this loop and
            // refineDualRoadMoves reach the acceptance loop below.
            categorizeAndExclude(m, myMoves);
        }
        
        // Runs after every move has been classified and before any move fields are filled, so it
        // sees the final gate-stage decisions.
        refineDualRoadMoves(myMoves);
        
        for (ICandidateMove move :  Iterables.filter(myMoves, CandidateMoveState.INCLUDED)) {
            // this is needed to set the waypoints, transfer type, move type and estimated transfer time
            // should only be run for included moves
            updateMoveFields(move);
            
            acceptCandidateMove(move);


        }
    }
    
    
    protected void categorizeAndExclude(ICandidateMove inMove, Collection<ICandidateMove> inCandidateMoves) {
        
        WorkInstruction wi = inMove.getWorkInstruction();
        LocPosition wiToPosition = inMove.getWiToPositionCached();
        LocPosition wiFromPosition = inMove.getWiFromPositionCached();
            
        // This check comes before the gate and non-gate branches, so a move to the main stowage
        // block is excluded whatever its kind.
        if (wiToPosition.isYardPosition() && isWiPlannedToMainStowageBlock(wiToPosition, _mainStowageBlock)) {
            inMove.setStateExcluded("to position is the main stowage block: " + wiToPosition);
            return;
            
            
        }
        if(wi.isGateMove()) {

            // Transport details are set before the truck stage is read, and for every gate move,
            // including moves that are then excluded.
            setTransportDetailsIfAvailable(inMove);
            
            // getTruckStage may also store an ASSIGNED_ROAD_TRUCK on the snapshot move as a side
            // effect.
            TruckStage truckStage = getTruckStage(wi, inMove); 
            
            switch(truckStage) {
            
                case NOT_IN_YARD:
                    // NOT_IN_YARD and DEPARTED_EXCHANGE_LANE both exclude the move. Only
                    // NOT_IN_YARD records a workload impact.
                    inMove.setOptionalProperty("ASC_WORKLOAD_IMPACT", "INCLUDE - Road truck not in yard");
                    inMove.setStateExcluded("truck not in the yard or departed the exchange lane");
                    break;
                case DEPARTED_EXCHANGE_LANE:
                    inMove.setStateExcluded("truck not in the yard or departed the exchange lane");
                    break;
                case IN_YARD:
                    inMove.setOptionalProperty("ASC_WORKLOAD_IMPACT", "INCLUDE - Road truck in yard");
                    // a delivery is deferred to its from position, a receival is excluded
                    if(wi.isGateDelivery()) {
                        String message = "truck delivery is in yard but not yet at the exchange lane... marking it deferred";
                        // A deferred delivery is parked at a waypoint built from its from
                        // position, which is where the unit is picked up from.
                        inMove.setStateDeferred(message, _waypointFactory.createWaypointForLocPosition(wiFromPosition));
                    } else { // it is a receive
                        String message = "truck receival is in yard but not yet at the exchange lane... marking it excluded";
                        inMove.setStateExcluded(message);
                    }
                    break;
                case READY_IN_EXCHANGE_LANE:
                    // A truck ready in the lane keeps its move included only if both ends lie in
                    // ASC blocks and the two positions differ. Any failed check excludes the move
                    // and returns.
                    if (!inMove.isWiDestinationInAscBlock()) {
                        inMove.setStateExcluded("to position not in asc stack blocks: " + wiToPosition);
                        return;
                    }
                    if (!inMove.isWiOriginInAscBlock()) {
                        inMove.setStateExcluded("from position not in asc stack blocks: " + wiFromPosition);
                        return;
                    }
                    if (wiToPosition.isSamePosition(wiFromPosition)){
                        inMove.setStateExcluded("wi to position is the same as the from position [to position=" + wiToPosition + ", " + "from position=" + wiFromPosition + "]");
                        return;
                    }
                    break;
                default:
                    // All four stages have cases, so this branch only logs and leaves the move's
                    // state unchanged if a stage is added to the enum.
                    LOGGER.error("filtering work instructions, truck stage is not handled in switch statement: " + truckStage + "[wi gkey=" + wi.getWiGkey() + "]");
            }
            
            
        } else {

            boolean isMoveOpportunistic;
            
            // Returns as soon as the helper reports that the from and to positions are equal.
            if (excludeIfFromAndToPositionAreEqual(inMove)) {
                return;
            }

            boolean isWiOriginInAscBlock = inMove.isWiOriginInAscBlock();

            // A move that starts outside the ASC blocks is excluded but still counted as workload.
            if (!isWiOriginInAscBlock) {
                inMove.setOptionalProperty("ASC_WORKLOAD_IMPACT", "INCLUDE - Origin outside block");
                inMove.setStateExcluded("fromPosition not in asc stack blocks [from=" + wiFromPosition + "]");
                return;
            } else {
                // assume the move will be opportunistic until we find out otherwise
                isMoveOpportunistic = true;
            }
            
            boolean isDestinationInTz = inMove.isWiDestinationInTransferZone();
            boolean isDestinationInStowageBlock = inMove.isWiDestinationInStowageBlock();
            if (isDestinationInTz) {

                // For a transfer-zone destination, the related AGV work instruction decides the
                // case. Without one, the move is not opportunistic and stays included.
                WorkInstruction nextWi = inMove.getRelatedAgvWi();
           
                if (nextWi == null) {
                    
                    isMoveOpportunistic = false;
                    
                } else {

                    try {
                        
                        // Once the AGV work assignment is dispatched, the ASC move has to be done
                        // for it, so it is not opportunistic.
                        if(isRelatedAgvWorkAssignmentDispatched(nextWi, inMove)) {
                            
                            inMove.addAuditMessage("related agv work assignment has been dispatched: " + nextWi);
                            isMoveOpportunistic = false;
                            
                        } else {

                            CheSwap cheSwap = null;
                            boolean isLoadSwapEnabled = _configProvider.isAgvLoadSwapAtAscAllowed();
                            // The active swap is looked up only when load swaps are enabled.
                            // Otherwise cheSwap stays null and the move takes the not-dispatched
                            // path.
                            if(isLoadSwapEnabled) {
                                IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");
                                cheSwap = controlFinder.findActiveSwapForItvWi(nextWi.getWiGkey());
                            }
                            
                            if(cheSwap != null) {
                          
                                inMove.addAuditMessage("related agvs are part of a " + cheSwap );
                                // The swap is stored on the move for later use, and the move is
                                // kept as a non-opportunistic move.
                                inMove.setOptionalProperty("AGV_LOAD_SWAP", cheSwap);
                                isMoveOpportunistic = false;

                            } else {
                                // RULE: agv wi has *not* been dispatched
                                inMove.addAuditMessage("related agv work assignment has not been dispatched: " + nextWi );
                                // The move takes its estimated move time from the AGV work
                                // instruction when one can be found. This time is then compared
                                // with the time frames below.
                                Date agvWiEstMvTime = ControlUtils.findEstimatedMoveTime(getContext().getModel().getSnapshotTime(), nextWi);
                                if(agvWiEstMvTime != null) {
                                    inMove.setWiEstimatedMoveTime(agvWiEstMvTime);
                                }
                                inMove.setOptionalProperty("ASC_INITIATED_MOVE_AGV_WI", nextWi);
                            }
                            
                        }   
                    }
                    catch(Exception exc) {
                        // If the exception is thrown before any flag change, the move keeps the
                        // opportunistic assumption and goes on to the time-frame checks.
                        LOGGER.warn("An exception occurred while trying to find an " +
                                    "active itv work assignment. This move will be treated " +
                                    "as though an agv has *not* been dispatched asc " + wi.describeWi() + "; " +
                                    "agv " + nextWi.describeWi() + "; exc=" + exc, exc);
                    }
                }

            }
                

            
            if (isDestinationInStowageBlock) {
                // A stowage-block destination makes the move non-opportunistic even if the
                // transfer-zone logic left it opportunistic.
                isMoveOpportunistic = false;
                
            }

            

            // any move that makes it here is accepted as opportunistic with the exception
            // of the tz and destination moves, that is, they are *not* opportunistic because
            // the destination is tz and the move is thus not opportunistic
            
            if (isMoveOpportunistic) {
                // Every opportunistic path ends excluded; the flags only mark eligibility. For
                // example, with an initiated bound of 10:30 and a preposition window of
                // 11:00–13:00, an estimated time of 10:15 is flagged initiated, 12:00 is flagged
                // preposition, and 10:45 or exactly 11:00 is excluded without a flag.
                Date wiEstimatedMoveTime = inMove.getWiEstimatedMoveTime();
                if (wiEstimatedMoveTime == null) {
                    inMove.setStateExcluded("work instruction does not contain an estimated move time");
                    return;
                }
                
                LocPosition destPos = inMove.getWiToPositionCached();
                // A fail-to-deck destination is excluded before the time-frame tests, so it never
                // receives an eligibility flag.
                if((destPos != null) && destPos.isFailToDeck()) {
                    inMove.setStateExcluded("work instruction position is failed to deck");
                    return;
                }

                if (wiEstimatedMoveTime.before(_ascInitiatedMoveTimeFrameEnd)) {
                    inMove.setOptionalProperty("ELIGIBLE_INITIATED_MOVE_FLAG", Boolean.TRUE);
                    inMove.setStateExcluded("eligible to be an asc initiated move, may be considered later");
                } else if (wiEstimatedMoveTime.after(_prepositionMoveTimeFrameStart) && wiEstimatedMoveTime.before(_prepositionMoveTimeFrameEnd)) {
                    inMove.setOptionalProperty("ELIGIBLE_PREPOSITION_MOVE_FLAG", Boolean.TRUE);
                    inMove.setStateExcluded("eligible to become a preposition move, may be considered later");
                    
                } else {
                    inMove.setStateExcluded("outbound move is not within time frame to be considered by asc scheduler, wiEmt=" + wiEstimatedMoveTime );
                }
                
            }
        }
        
    }

    
    /**
     * Given a gate work instruction, return the current stage of its truck
     * 
     */
    protected TruckStage getTruckStage(@NotNull WorkInstruction inWorkInstruction, @NotNull ICandidateMove inCandidateMove) {

        // Checks run in order: no truck visit gkey, no truck visit details, or a null next stage
        // each give NOT_IN_YARD. Only a visit with OK status whose next stage is "yard", in any
        // letter case, can reach the other stages.
        if (inWorkInstruction.getWiTvGkey() == null) {
            LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] has no Truck Transaction gkey [NOT_IN_YARD]");
            return TruckStage.NOT_IN_YARD;
        }

        TruckVisitDetails truckVisitDetails = getTvDetails(inWorkInstruction);
        if (truckVisitDetails == null) {
            LOGGER.warn("WI [gkey=" + inWorkInstruction.getWiGkey() + "] has no Truck Transaction gkey [NOT_IN_YARD]");
            return TruckStage.NOT_IN_YARD;
        }
        if(truckVisitDetails.getTvdtlsNextStageId() == null) {
            LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] has a Truck Transaction, but the Next Stage Id is null [NOT_IN_YARD]");
            return TruckStage.NOT_IN_YARD;   
        }
        LOGGER.debug("The truck visit details [" + truckVisitDetails + "] for the WI [gkey=" + inWorkInstruction.getWiGkey() + "]");
        if (TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus())
            && "yard".equals(truckVisitDetails.getTvdtlsNextStageId().toLowerCase())) {
                // The truck is tagged with the visit's gkey, marked in transit and stored on the
                // snapshot move before the exchange lane is examined. It is therefore stored for
                // IN_YARD results as well as READY ones.
                ITruck roadTruck = new BasicTruck("TruckVisit:" + truckVisitDetails.getCvdGkey());
                
                roadTruck.setTruckInTransit();
                inCandidateMove.getSnapshotMove().setOptionalProperty("ASSIGNED_ROAD_TRUCK", roadTruck);
                
                ExchangeLane wiExchangeLane = truckVisitDetails.getTvdtlsExchangeLane();
                if(wiExchangeLane != null) {
                    
                    String exchangeAreaId = (wiExchangeLane.getXchlnXcharea() != null 
                                              ? wiExchangeLane.getXchlnXcharea().getXchareaId() 
                                              : null);
                    
                    
                    // The truck counts as being in another block only when the exchange area maps
                    // to a known stack block outside _ascBlocks. An unknown area or block leaves
                    // the flag false.
                    boolean truckIsInDifferentAscBlock = false;
                    if(exchangeAreaId != null) {
                        StackBlock exchangeLaneBlock = StackBlock.findStackBlock(_yardBinModel, exchangeAreaId);
                        if(exchangeLaneBlock != null && !_ascBlocks.contains(exchangeLaneBlock)) {
                            truckIsInDifferentAscBlock = true;
                        }
                    }
                        
                    if(truckIsInDifferentAscBlock) {
                        LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] Truck is in not yet in exchange lane for this block [IN_YARD]");
                        return TruckStage.IN_YARD;
                        
                    }
                    Date laneInTime = wiExchangeLane.getLaneInLaneTime();
                    LOGGER.debug("laneInTime = " + laneInTime);
                    // The truck is in this lane only when a lane-in time exists and the lane
                    // reports this carrier as present. Otherwise the method falls through to
                    // IN_YARD.
                    if (laneInTime != null && wiExchangeLane.isCarrierInLane(truckVisitDetails.getCvdCv())) {
                        Date laneClearedTime = wiExchangeLane.getLaneClearedTime();
                        // No cleared time means the truck is still in the lane, so its arrival
                        // time is set to the lane-in time.
                        if (laneClearedTime == null ) {
                            LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] Lane In Time = " + laneInTime + "; Lane Cleared Time null [READY_IN_EXCHANGE_LANE]");
                            
                            roadTruck.setTruckTpArrivalTime(laneInTime);
                            
                            return TruckStage.READY_IN_EXCHANGE_LANE;
                        }
                        else if(!laneClearedTime.before(laneInTime)) {
                            LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] Lane In Time = " + laneInTime + "; Lane Cleared Time = " 
                                            + laneClearedTime + " [DEPARTED_EXCHANGE_LANE]");
                            return TruckStage.DEPARTED_EXCHANGE_LANE;
                        }
                        else{
                            LOGGER.debug("laneClearedTime = " + laneClearedTime + " is before laneClearedTime = " + laneInTime);
                        }
                    }
                }
                
                
                LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + 
                            "] Exchange Lane and/or Lane In Time is null [IN_YARD], ExchangeLane = " + wiExchangeLane);
                return TruckStage.IN_YARD;
        }
        LOGGER.debug("WI [gkey=" + inWorkInstruction.getWiGkey() + "] Truck Visit Status is not OK or Truck Stage is not 'yard' [NOT_IN_YARD] Truck Visit Status = " +
                     truckVisitDetails.getTvdtlsStatus() + "; Truck Details Next Stage=" +  truckVisitDetails.getTvdtlsNextStageId());
        return TruckStage.NOT_IN_YARD;
    }
    
    
    
    
    protected void updateMoveFields(ICandidateMove inMove) {

        // need to find the from and to position information.
        LocPosition fromPosition = inMove.getWiFromPositionCached();
        // Both waypoints are built from the cached WI positions.
        IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(fromPosition);
        inMove.setStartWaypoint(startWaypoint); 

        LocPosition toPosition = inMove.getWiToPositionCached();
        IAscWaypoint endWaypoint = _waypointFactory.createWaypointForLocPosition(toPosition);
        inMove.setEndWaypoint(endWaypoint); 
        
        // The purpose is computed first because the transfer type and the transfer time below both
        // depend on it.
        WaMovePurposeEnum movePurpose = findMovePurposeFromWi(inMove);
        inMove.setMovePurpose(movePurpose);

        // Transfer-zone moves always get NO_TRANSFER. Other moves get a type derived from both
        // positions and the purpose.
        if (inMove.isTransferZoneMove()) {
            // there is no transfer for these moves            
            inMove.setTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
        } else {
            ControlHorizTransferTypeEnum transferType = calculateTransferType(fromPosition, toPosition, movePurpose);
            inMove.setTransferType(transferType);
        }

        Date transferTime = findTransferTime(inMove,  movePurpose);
        inMove.setTransportInterchangeTime(transferTime);
    }

    
    // handles gate, inbound and outbound transfer zone moves; intrastack moves have no transfer time
    protected Date findTransferTime(ICandidateMove inMove, WaMovePurposeEnum inMovePurpose) {
        
        // Intrastack moves return null right away, before the default fallback below, so this is
        // the only path that yields null.
        if(AscMove.isIntrastack(inMovePurpose)) {
            return null;
        }
        
        WorkInstruction ascWi = inMove.getWorkInstruction();
        Date transferTime = null;
        // Gate moves are checked first, so a gate move uses the truck lane time whatever its
        // inbound or outbound purpose.
        if (ascWi.isGateMove()) {
            transferTime = findTransferTimeForGateMove(inMove, inMovePurpose);
        } else if (AscMove.isInbound(inMovePurpose)) {
            // the previous 'move' was made by the itv, the transfer time is the time at which the itv is ready
            WorkInstruction previous = inMove.getRelatedAgvWi();
            
            if (previous == null) {
                LOGGER.warn("findTransferTime, cannot locate previous work instruction for " + ascWi);
            } else {
                transferTime = findTransferTimeForInboundItv(previous, inMove);
            }
             
            // unit already in the transfer zone: use the default transfer time for a ready inbound move
            if (transferTime == null && isUfvInTransferZone(ascWi.getWiUfv())) {
                LOGGER.debug("findTransferTime for inbound move: unit is already in transfer zone, transfer may proceed immediately: " + ascWi);
                transferTime = getDefaultTransferTimeForReadyInboundMove();
            }
        } else if (AscMove.isOutbound(inMovePurpose)) {
            // the next 'move' is on the itv, the transfer time is the time at which the itv is ready
            WorkInstruction agvWi = inMove.getRelatedAgvWi();

            if (agvWi == null) {
                // With no related AGV instruction, an outbound move bound for the transfer zone
                // gets the ready-outbound default. Any other outbound move stays null here.
                if (inMove.isWiDestinationInTransferZone()) {
                    LOGGER.debug("findTransferTime for outbound move: unit is ready, transfer may proceed immediately: " + ascWi);
                    transferTime = getDefaultTransferTimeForReadyOutboundMove();
                } else {
                    LOGGER.warn("findTransferTime, cannot locate next work instruction for " + ascWi);                    
                }
            } else {
                transferTime = findTransferTimeForOutboundItv(agvWi, inMove);
            }
        }

        // Any case still unresolved, including a purpose that is neither inbound nor outbound,
        // takes the default for unknown cases, so non-intrastack moves always get a time.
        if (transferTime == null) {
            transferTime = getDefaultTransferTimeForUnknownCases();
            LOGGER.warn("transfer time estimate was null, using default value of: " + transferTime);
        }
        inMove.addAuditMessage(prependClassName("transfer time " + transferTime));

        return transferTime;
    }

    @Nullable
    protected Date findTransferTimeForGateMove(ICandidateMove inMove, WaMovePurposeEnum inMovePurpose) {

        // Returns the lane-in time only while the truck visit is OK, its next stage is "yard" and
        // the lane has not been cleared. Otherwise it returns null, which findTransferTime
        // replaces with its default.
        WorkInstruction ascWi = inMove.getWorkInstruction();
        
        Date transferTime = null;

        TruckVisitDetails truckVisitDetails = getTvDetails(ascWi);
        // Missing truck visit details fail here, through the inherited assertion.
        assertNotNull("The truck visit details for the wi with gkey " + ascWi.getWiGkey() + " is null", truckVisitDetails);

        if (TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus())
            && "yard".equals(truckVisitDetails.getTvdtlsNextStageId().toLowerCase())) {
            
            ExchangeLane wiExchangeLane = truckVisitDetails.getTvdtlsExchangeLane();
            Date laneInTime = wiExchangeLane.getLaneInLaneTime();
            Date laneClearedTime = wiExchangeLane.getLaneClearedTime();
            
            // the truck is still in the lane: transfer at lane-in time
            if (laneClearedTime == null ) {
                transferTime = laneInTime;
            }
        }

        if (transferTime == null) {
            LOGGER.warn("findTransferTimeForGateMove fails to find transfer time");
        }
        
        return transferTime;
    }


    
    @Override
    protected Logger getLogger() {
        // Returns this class's static logger.
        return LOGGER;
    }
    
}
