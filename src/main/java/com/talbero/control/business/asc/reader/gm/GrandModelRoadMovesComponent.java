/*
 * Turns work-instruction candidate moves for trucks into accepted moves. Each move is matched to
 * its existing AscMove, and one already managed by the imminent dispatch scheduler is accepted as
 * is. Otherwise the truck visit must pass isCandidateMoveForGrandModel, then maybeInclude fills
 * start and end waypoints and a target move time derived from the truck's latest stage time; only
 * included moves get their fields updated and are accepted. beforeProcess must run before doRun
 * because it sets _yardBinModel, which the block-assignment check reads.
 */
package com.talbero.control.business.asc.reader.gm;

import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.IAscBlockCache;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.road.business.model.TruckVisitStage;
import com.talbero.road.business.model.TruckVisitStats;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Use this component to (1) create candidate moves for inbound and outbound truck transactions and
 * (2) synchronize candidate moves with LT.
 *
 */
public class GrandModelRoadMovesComponent extends AbstractGrandModelWorkInstructionComponent {

  @Override
  protected String getComponentId() {
    return COMPONENT_ID;
  }

  @Override
  protected void beforeProcess(IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    // The context must hold an IAscBlockCache under ASC_BLOCK_CACHE; if it is missing, blockCache
    // is null and the next call throws NullPointerException.
    IAscBlockCache blockCache = (IAscBlockCache) inContext.getOptionalProperty("ASC_BLOCK_CACHE");
    _yardBinModel = blockCache.getYardBinModel();
  }

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    Iterable<ICandidateMove> candidateMoves = getCandidateMovesFromWiQuery();

    for (ICandidateMove m : candidateMoves) {
      findAndSetExistingAscMove(m);
      if (m.hasAscMoveEntity() && m.getAscMoveEntity().isManagedByImminentDispatchScheduler()) {
        // check if related ufv is already in idr moving queue. if so, do not bother to continue
        acceptCandidateMove(m);
        continue;
      }
      // A move that passes the truck checks is accepted only if maybeInclude actually includes it;
      // one it returns early on stays unaccepted in its current state.
      if (isCandidateMoveForGrandModel(m)) {
        maybeInclude(m);
        if (m.isIncluded()) {
          // maybeInclude sets both waypoints whenever it marks a move included, so these
          // assertions hold for every move reaching here.
          assertNotNull("must have start waypoint", m.getStartWaypoint());
          assertNotNull("must have end waypoint", m.getEndWaypoint());
          updateMoveFields(m);
          acceptCandidateMove(m);
        }
      } else {
        m.setStateExcluded("Detected an AscMove which is not managed by IDR and not idenfified as a candidate for"+
                           " LT Scheduler.");
      }

    }
  }

  /**
   * Returns false when the WI has no truck visit, the visit is in TROUBLE, or an OK visit bound
   * for the yard stage has a lane whose exchange area is missing or maps to no ASC block here, or
   * shows this carrier in the lane with no clear time or one earlier than the lane-in time. Other
   * statuses, OK visits bound for another stage and OK visits without a lane all return true.
   */
  private boolean isCandidateMoveForGrandModel(ICandidateMove inCandidateMove) {
    WorkInstruction wi =  inCandidateMove.getWorkInstruction();
    TruckVisitDetails truckVisitDetails = getTvDetails(wi);
    if (truckVisitDetails != null) {

      // The stage id is lower-cased first, so any casing of the yard stage id matches.
      if(TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus())
           && truckVisitDetails.getTvdtlsNextStageId() != null
           && YARD_STAGE.equals(truckVisitDetails.getTvdtlsNextStageId().toLowerCase())) {

        ExchangeLane wiExchangeLane = truckVisitDetails.getTvdtlsExchangeLane();
        if (wiExchangeLane != null) {
          String exchangeAreaId = wiExchangeLane.getXchlnXcharea() != null ? wiExchangeLane.getXchlnXcharea().getXchareaId() : null;
          boolean isTruckAssignedWithThisBlock = false;
          // A lane with no exchange area leaves the flag false, which rejects the move just below.
          if (exchangeAreaId != null) isTruckAssignedWithThisBlock = isTruckAssignedWithThisBlock(exchangeAreaId);
          if (!isTruckAssignedWithThisBlock) {
            LOGGER.debug("isCandidateMoveForGrandModel: Skipping move for  WI [gkey=" + wi.getWiGkey() + "] , Truck is not assigned for this block ");
            return false;
          }
          Date laneInTime = wiExchangeLane.getLaneInLaneTime();
          if  ( (laneInTime != null) && (wiExchangeLane.isCarrierInLane(truckVisitDetails.getCvdCv())) ) {
            Date laneClearedTime = wiExchangeLane.getLaneClearedTime();
            if (laneClearedTime == null)  {
              LOGGER.debug("isCandidateMoveForGrandModel: Skipping move for WI [gkey=" + wi.getWiGkey() + "] , Truck is in lane, with no clear time");
              return false;
            } else if (laneClearedTime.before(laneInTime)) {
              LOGGER.debug("isCandidateMoveForGrandModel: Skipping move for WI [gkey=" + wi.getWiGkey() + "] , Truck is in lane with last trucks clear time");
              return false;
            }
          }
        }
      } else if (TruckVisitStatusEnum.TROUBLE.equals(truckVisitDetails.getTvdtlsStatus())) {
        LOGGER.debug("isCandidateMoveForGrandModel: Skipping move for WI [gkey=" + wi.getWiGkey() + "] , truck visit assigned to WI is in trouble state.");
        return false;
      }
      LOGGER.debug("isCandidateMoveForGrandModel: This is a possible candidate move. WI [gkey=" + wi.getWiGkey() + "] ");
      return true;
    } else {
      LOGGER.debug("isCandidateMoveForGrandModel: Skipping move for WI [gkey=" + wi.getWiGkey() + "] , there is no truck visit assigned to WI.");
      return false;
    }
  }

  /**
   * Maps the exchange area id to a stack block through the yard bin model set in beforeProcess;
   * true only when that block is one of this component's _ascBlocks, false when no block has that
   * id.
   */
  private Boolean isTruckAssignedWithThisBlock(@NotNull String inTruckExchangeAreaId) {
    StackBlock exchangeLaneBlock = StackBlock.findStackBlock(_yardBinModel, inTruckExchangeAreaId);
    if (exchangeLaneBlock != null && _ascBlocks.contains(exchangeLaneBlock)) {
      return true;
    }
    return false;
  }

  /**
   * Attempts to fill in a candidate moves start/end waypoint to create a feasible AscMove.
   * @param inMove candidate move
   */
  protected void maybeInclude(ICandidateMove inMove) {

    WorkInstruction wi = inMove.getWorkInstruction();
    // Each early return below leaves the move's state and waypoints untouched, so doRun neither
    // includes nor accepts it.
    if (wi.getWiTvGkey() == null) {
      LOGGER.debug("Skipping candidate move for WI [gkey=" + wi.getWiGkey() + "] it has no truck visit gkey");
      return;
    }
    TruckVisitDetails truckVisitDetails = getTvDetails(wi);
    if (truckVisitDetails == null) {
      LOGGER.warn("Skipping candidate move for WI [gkey=" + wi.getWiGkey() + "] has no truck visit gkey ");
      return;
    }
    if (truckVisitDetails.getTvdtlsNextStageId() == null) {
      LOGGER.debug("Skipping candidate move for WI [gkey=" + wi.getWiGkey() + "] has a Truck Transaction, but the Next Stage Id is null");
      return;
    }
    if (TruckVisitStatusEnum.TROUBLE.equals(truckVisitDetails.getTvdtlsStatus())) {
      LOGGER.debug("Skipping candidate move for WI [gkey=" + wi.getWiGkey() + "] has a Truck Transaction, but it has some trouble at ingate");
      return;
    }
    if (!TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus())) {
      LOGGER.debug("Skipping candidate move for WI [gkey=" + wi.getWiGkey() + "] has a Truck Transaction is not an active truck");
      return;
    }
    // Block assignment here uses the visit's next exchange area, whereas
    // isCandidateMoveForGrandModel checked the exchange area of the visit's lane.
    ExchangeArea exchangeArea = truckVisitDetails.getTvdtlsNextExchangeArea();
    ExchangeLane wiExchangeLane = truckVisitDetails.getTvdtlsExchangeLane();
    Date lastTruckVisitTime = getLastTruckVisitTime(truckVisitDetails);
    boolean isTruckAssignedWithThisBlock = false;
    if (exchangeArea != null) isTruckAssignedWithThisBlock = isTruckAssignedWithThisBlock(exchangeArea.getXchareaId());

    boolean includeThisMove = false;
    IAscWaypoint endWaypoint = null, startWaypoint = null;
    //determine the start and end points
    if ( (exchangeArea != null) && (isTruckAssignedWithThisBlock)  && (lastTruckVisitTime != null) ) {

      if (inMove.isWiInbound()) { // Waypoint nearest to the yard end.
        endWaypoint = _waypointFactory.createWaypointForLocPosition(inMove.getWiToPositionCached());

        if (inMove.isWiOriginInTransferZone()) {    // transfer zone originated Inbound move  TRANSFER ZONE --> YARD
          startWaypoint = _waypointFactory.createWaypointForLocPosition(inMove.getWiFromPositionCached());
        } else { // If the starting waypoint is not in transfer zone it is a transfer point. TRANSFER POINT --> YARD

          startWaypoint = findMostLikelyTransferZone(inMove, endWaypoint);

        }

        if (startWaypoint == null) {
          inMove.setStateExcluded("cannot locate a suitable transfer point");
        } else {
          includeThisMove = true;
        }
      } else if (inMove.isWiOutbound()) {
        startWaypoint = _waypointFactory.createWaypointForLocPosition(inMove.getWiFromPositionCached());   // Waypoint nearest to the start of yard

        if (inMove.isWiDestinationInTransferZone()) { // YARD --> TRANSFER ZONE
          endWaypoint = _waypointFactory.createWaypointForLocPosition(inMove.getWiToPositionCached());
        } else { // YARD --> TRANSFER POINT

          endWaypoint = findMostLikelyTransferZone(inMove, startWaypoint);

        }

        if (endWaypoint == null) {
          inMove.setStateExcluded("cannot locate a suitable transfer point");
        } else {
          includeThisMove = true;
        }
      }

      if (includeThisMove) {
        inMove.setStateIncluded("Including this OTR move.");
        inMove.setStartWaypoint(startWaypoint);
        inMove.setEndWaypoint(endWaypoint);

        // The target time is only set when a date comes back; otherwise the move is included
        // without one.
        Date truckTMTDate = getTruckTMTDate(truckVisitDetails, wiExchangeLane, lastTruckVisitTime);

        if (truckTMTDate != null) {
          setTMTForMove(inMove, truckTMTDate);
        }
      }
    }
  }

  /**
   * Picks one of four offsets by whether the next stage is yard and whether the truck has a lane,
   * and hands it with the last stage time to calculateTMTDate. Example: next stage yard with no
   * lane uses getTMTForMoveInYardNoExchangeLane (25); any other stage with a lane uses
   * getTMTForMoveAtIngateAssignedExchangeLane (30). The stage id is non-null here because
   * maybeInclude returned earlier otherwise.
   */
  private Date getTruckTMTDate(TruckVisitDetails inTruckVisitDetails, ExchangeLane inExchangeLane, Date inLastTruckVisitTime) {
    Date truckTMTDate = null;

    if (YARD_STAGE.equals(inTruckVisitDetails.getTvdtlsNextStageId().toLowerCase())) {  // In Yard
      if (inExchangeLane != null) {   // Truck in lane.
        truckTMTDate = calculateTMTDate(inLastTruckVisitTime, getTMTForMoveInYardHasExchangeLane());
      }
      else {    //No lane
        truckTMTDate = calculateTMTDate(inLastTruckVisitTime, getTMTForMoveInYardNoExchangeLane());
      }
    }
    else {  //At ingate
      if (inExchangeLane != null) {   // Truck in lane.
        truckTMTDate = calculateTMTDate(inLastTruckVisitTime, getTMTForMoveAtIngateAssignedExchangeLane());
      }
      else {    //No lane
        truckTMTDate = calculateTMTDate(inLastTruckVisitTime, getTMTForMoveAtIngateAssignedExchangeArea());
      }
    }
    
    return truckTMTDate;
  }

  /**
   * These four overridable hooks supply the offsets used by getTruckTMTDate; the defaults rise
   * from 20 to 40 across yard with lane, yard without lane, ingate with lane and ingate without
   * lane.
   */
  protected int getTMTForMoveInYardHasExchangeLane() {
    return 20;
  }

  protected int getTMTForMoveInYardNoExchangeLane() {
    return 25;
  }

  protected int getTMTForMoveAtIngateAssignedExchangeLane() {
    return 30;
  }

  protected int getTMTForMoveAtIngateAssignedExchangeArea() {
    return 40;
  }

  /**
   * Keeps the latest time over all stages, taking a stage's end time when it is later than the
   * current latest and otherwise its start time if that is later. Example: stages 9:00–9:10 and
   * 9:20–(no end) give 9:10, then 9:20. Returns null with no stats or stages, or when every stage
   * time is null.
   */
  @Nullable
  protected Date getLastTruckVisitTime(@NotNull TruckVisitDetails inTruckVisitDetails) {
    Date latestDate = null;

    TruckVisitStats stats = inTruckVisitDetails.getStats();
    if (stats != null && stats.getTvstatStages() != null) {
      for (TruckVisitStage tvStage : stats.getTvstatStages()) {
        Date stageEndTime = tvStage.getTvstageEnd();
        Date stageStartTime = tvStage.getTvstageStart();
        if (stageEndTime != null && (latestDate == null || latestDate.before(stageEndTime))) {
          latestDate = stageEndTime;
        } else if (stageStartTime != null && (latestDate == null || latestDate.before(stageStartTime))) {
          latestDate = stageStartTime;
        }
      }
    }

    return latestDate;
  }
  
  /**
   * The holistic target time is the value from getTMTForMove, not a separately computed time.
   */
  @Override
  protected Date getHolisticTargetTime(ICandidateMove inMove) {
    return getTMTForMove(inMove);
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  /**
   * Set in beforeProcess from the context's block cache; null before that.
   */
  private YardBinModel _yardBinModel;
  private static final String YARD_STAGE = "yard";
  private static final Logger LOGGER = Logger.getLogger(GrandModelRoadMovesComponent.class);
  private static final String COMPONENT_ID = "ROAD_MOVE_COMPONENT";

}
