/*
 * Builds candidate moves for road-truck work instructions in two passes over the queried list. The
 * first pass links each move to any existing move, sets transport details and decides inclusion
 * from the truck visit details. The visit must exist, have next stage "yard" and status OK, and
 * the truck stage, found from the exchange lane's in and cleared times, then excludes, defers or
 * includes the move. After refineDualRoadMoves has seen the whole list, the second pass asserts
 * both waypoints on each included move, sets a soft synchronous transfer, a purpose from the end
 * waypoint and an interchange time from the lane-in time, and accepts the move.
 */
package com.talbero.control.business.asc.reader.shared;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.rtg.model.truck.BasicTruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SharedRoadMovesComponent extends AbstractWorkInstructionComponent {

    private static final Logger LOGGER = Logger.getLogger(SharedRoadMovesComponent.class);

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

        // Copied into a list because it is walked twice and handed whole to refineDualRoadMoves in
        // between, so refinement sees the first-pass state of every move.
        List<ICandidateMove> candidateRoadMoves = Lists.newArrayList(getCandidateMovesFromWiQuery());

        for (ICandidateMove m : candidateRoadMoves) {
            findAndSetExistingAscMove(m);
            setTransportDetailsIfAvailable(m);
            maybeInclude(m);
        }

        refineDualRoadMoves(candidateRoadMoves);

        for (ICandidateMove m : candidateRoadMoves) {
            if (m.isIncluded()) {
                // In this class waypoints are set only when handleTruckInExchangeLane includes a
                // move; the assertions guard moves included some other way before isInbound reads
                // the end waypoint in updateMoveFields.
                assertNotNull("must have start waypoint", m.getStartWaypoint());
                assertNotNull("must have end waypoint", m.getEndWaypoint());
                updateMoveFields(m);
                acceptCandidateMove(m);
            }
        }
    }

    protected void maybeInclude(ICandidateMove inMove) {

        WorkInstruction wi = inMove.getWorkInstruction();

        // The checks run in order and return at the first failure, so the exclusion reason names
        // only the first check that failed.
        if (wi.getWiTvGkey() == null) {
            inMove.setStateExcluded("no Truck Transaction gkey");
            return;
        }
        TruckVisitDetails tvDetails = getTvDetails(wi);

        if (tvDetails == null) {
            inMove.setStateExcluded("truck visit details were not found");
            return;
        }

        String nextStageId = tvDetails.getTvdtlsNextStageId();

        if (nextStageId == null) {
            inMove.setStateExcluded("truck visit details nextStageId is null");
            return;
        }

        // Case is ignored, so a stage id of "Yard" or "YARD" passes.
        if (!"yard".equalsIgnoreCase(nextStageId)) {
            inMove.setStateExcluded("nextStageId is something other than 'yard': " + nextStageId);
            return;
        }

        if (!TruckVisitStatusEnum.OK.equals(tvDetails.getTvdtlsStatus())) {
            inMove.setStateExcluded("truck visit status is not 'OK': "
                                            + tvDetails.getTvdtlsStatus());
            return;
        }

        // getTruckStage calls getTvDetails again and uses the result without a null check, so it
        // is reached only after the details were found above.
        String truckStage = getTruckStage(inMove);

        inMove.addAuditMessage(Level.DEBUG, "road move truck stage: " + truckStage);

        // The default branch catches any value other than the three stage constants, such as one
        // returned by an overriding getTruckStage, and excludes the move with an error-level audit
        // entry.
        switch (truckStage) {
            case SharedRoadMovesComponent.TRUCK_STAGE_DEPARTED_EXCHANGE_LANE:
                inMove.setStateExcluded("truck has departed exchange lane");
                break;
            case SharedRoadMovesComponent.TRUCK_STAGE_IN_YARD:
                handleTruckInYard(inMove);
                break;
            case SharedRoadMovesComponent.TRUCK_STAGE_READY_IN_EXCHANGE_LANE:
                handleTruckInExchangeLane(inMove);
                break;
            default:
                String message = "cannot determine truck stage, move is excluded by default";
                inMove.setStateExcluded("cannot determine truck stage, move is excluded by default");
                inMove.addAuditMessage(Level.ERROR, "cannot determine truck stage, move is excluded by default");
                break;
        }
    }

    /**
     * Both outcomes tag the move with the workload-impact property before deciding its state.
     */
    protected void handleTruckInYard(ICandidateMove inMove) {
        inMove.setOptionalProperty("ASC_WORKLOAD_IMPACT", "INCLUDE - Road truck in yard");
        WorkInstruction wi = inMove.getWorkInstruction();

        // A gate delivery is deferred with a waypoint at its from position; any other move is
        // excluded until its truck reaches the exchange lane.
        if (wi.isGateDelivery()) {
            LocPosition fromPosition = inMove.getWiFromPositionCached();
            String message =
                    "truck delivery is in yard but not yet at the exchange lane... marking it deferred";
            inMove.setStateDeferred("truck delivery is in yard but not yet at the exchange lane... marking it deferred",
                                    _waypointFactory.createWaypointForLocPosition(fromPosition));
        } else {
            String message =
                    "truck receival is in yard but not yet at the exchange lane... marking it excluded";
            inMove.setStateExcluded("truck receival is in yard but not yet at the exchange lane... marking it excluded");
        }
    }

    /**
     * The destination is checked before the origin, so a move with neither end in an ASC block is
     * excluded with the destination message; only when both pass does the move become included
     * with both waypoints set.
     */
    protected void handleTruckInExchangeLane(ICandidateMove inMove) {
        inMove.setOptionalProperty("ASC_WORKLOAD_IMPACT", "INCLUDE - Road truck in yard");
        LocPosition wiFromPosition = inMove.getWiFromPositionCached();
        LocPosition wiToPosition = inMove.getWiToPositionCached();

        if (!inMove.isWiDestinationInAscBlock()) {
            inMove.setStateExcluded("to position not in asc stack blocks: " + wiToPosition);
            return;
        }

        if (!inMove.isWiOriginInAscBlock()) {
            inMove.setStateExcluded("from position not in asc stack blocks: " + wiFromPosition);
            return;
        }

        inMove.setStateIncluded("truck is in exchange lane");
        inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(wiFromPosition));
        inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(wiToPosition));
    }

    /**
     * Runs only after the waypoint assertions, because findMovePurpose reads the end waypoint.
     */
    protected void updateMoveFields(ICandidateMove inMove) {
        inMove.setTransferType(ControlHorizTransferTypeEnum.SYNC_SOFT);
        inMove.setMovePurpose(findMovePurpose(inMove));
        inMove.setTransportInterchangeTime(findTransferTime(inMove));
    }

    protected WaMovePurposeEnum findMovePurpose(ICandidateMove inMove) {
        return isInbound(inMove) ? WaMovePurposeEnum.TRANSFER_IN : WaMovePurposeEnum.TRANSFER_OUT;
    }

    /**
     * A move is inbound when its end waypoint is in a main stowage block, for example a
     * truck-to-stack move, which then gets TRANSFER_IN.
     */
    protected boolean isInbound(ICandidateMove inMove) {
        return inMove.getEndWaypoint().isInMainStowageBlock();
    }

    /**
     * A missing lane, a lane outside these ASC blocks, no lane-in time or the carrier not being in
     * the lane each give IN_YARD. A lane with no cleared time, or one cleared before lane-in,
     * gives READY; one cleared at or after lane-in gives DEPARTED. Each call also builds a new
     * road truck and attaches it to the snapshot move.
     */
    protected String getTruckStage(ICandidateMove inMove) {

        WorkInstruction wi = inMove.getWorkInstruction();
        Serializable wiGkey = wi.getWiGkey();
        TruckVisitDetails truckVisitDetails = getTvDetails(wi);
        ExchangeLane exchangeLane = truckVisitDetails.getTvdtlsExchangeLane();
        // The road truck is built here, identified by its truck visit.
        ITruck roadTruck = new BasicTruck("TruckVisit:" + truckVisitDetails.getCvdGkey());
        // The truck starts in transit; only the two READY outcomes below give it a transfer-point
        // arrival time.
        roadTruck.setTruckInTransit();
        // attach the assigned road truck to the snapshot move
        inMove.getSnapshotMove().setOptionalProperty("ASSIGNED_ROAD_TRUCK", roadTruck);

        if (exchangeLane == null) {
            LOGGER.debug("wiGkey=" + wiGkey + ", exchange lane is null");
            return TRUCK_STAGE_IN_YARD;
        }

        // A lane whose block is not one of this reader's ASC blocks counts as the truck still
        // being in the yard.
        boolean truckAtThisBlock = isExchangeLaneInThisBlock(exchangeLane);

        if (!truckAtThisBlock) {
            LOGGER.debug("wiGkey=" + wiGkey + ", truck is in not yet in exchange lane");
            return TRUCK_STAGE_IN_YARD;
        }

        Date laneInTime = exchangeLane.getLaneInLaneTime();

        if (laneInTime == null) {
            LOGGER.debug("wiGkey=" + wiGkey + ", lane in time is null");
            return TRUCK_STAGE_IN_YARD;
        }

        // The lane must hold this visit's carrier, so a lane-in time set by another truck does not
        // make this one ready.
        if (!exchangeLane.isCarrierInLane(truckVisitDetails.getCvdCv())) {
            LOGGER.debug("wiGkey=" + wiGkey + ", carrier is not in lane");
            return TRUCK_STAGE_IN_YARD;
        }

        Date laneClearedTime = exchangeLane.getLaneClearedTime();

        if (laneClearedTime == null) {
            LOGGER.debug("wiGkey=" + wiGkey + ", laneInTime=" + laneInTime + ", laneClearedTime = null, "
                                 + TRUCK_STAGE_READY_IN_EXCHANGE_LANE);
            // The truck arrived at the transfer point when it entered the lane
            roadTruck.setTruckTpArrivalTime(laneInTime);
            return TRUCK_STAGE_READY_IN_EXCHANGE_LANE;
        }

        // Example: lane in at 10:00 and cleared at 10:00 or 10:05 gives DEPARTED. Cleared at 09:55
        // is earlier than lane-in, left from an earlier truck, so this truck is ready in the lane.
        if (!laneClearedTime.before(laneInTime)) {
            LOGGER.debug("wiGkey=" + wiGkey + ", laneInTime=" + laneInTime + ", laneClearedTime=" + laneClearedTime
                                 + ", "
                                 + TRUCK_STAGE_DEPARTED_EXCHANGE_LANE);
            return TRUCK_STAGE_DEPARTED_EXCHANGE_LANE;
        }

        LOGGER.debug("wiGkey=" + wiGkey + ", laneInTime=" + laneInTime + ", laneClearedTime=" + laneClearedTime
                             + ", "
                             + TRUCK_STAGE_READY_IN_EXCHANGE_LANE);
        // Same arrival-time rule as the no-cleared-time case: the truck arrived when it entered
        // the lane.
        roadTruck.setTruckTpArrivalTime(laneInTime);
        return TRUCK_STAGE_READY_IN_EXCHANGE_LANE;
    }

    /**
     * The lane's exchange area id is resolved to a stack block through the yard bin model held in
     * the context, and the result is true only if that block is in _ascBlocks; a lane with no
     * exchange area gives false.
     */
    protected boolean isExchangeLaneInThisBlock(ExchangeLane inExchangeLane) {
        YardBinModel yardBinModel = (YardBinModel) getContext().getOptionalProperty("YARD_BIN_MODEL_ENTITY");
        String exchangeAreaId = inExchangeLane.getXchlnXcharea() != null ? inExchangeLane.getXchlnXcharea().getXchareaId()
                : null;
        if (exchangeAreaId != null) {
            StackBlock exchangeLaneBlock = StackBlock.findStackBlock(yardBinModel, exchangeAreaId);
            if (_ascBlocks.contains(exchangeLaneBlock)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lane-in time is used only when status is OK, next stage is yard and the lane is not
     * cleared since the lane-in time. Otherwise a warning is logged and the default is used. The
     * next stage id must be non-null, and in that case so must the exchange lane.
     */
    protected Date findTransferTime(ICandidateMove inMove) {
        // transferTime stays null unless every condition below holds; a null lane-in time with no
        // cleared time also leaves it null, so the default is used in that case too.
        WorkInstruction wi = inMove.getWorkInstruction();
        Date transferTime = null;
        TruckVisitDetails truckVisitDetails = getTvDetails(wi);
        assertNotNull(
                "The truck visit details for the wi with gkey " + wi.getWiGkey() + " is null",
                truckVisitDetails);

        // These checks repeat those of maybeInclude and the lane-time rule of getTruckStage, so an
        // included move normally gets its lane-in time; for example, lane-in 10:00 and cleared
        // 09:55 gives 10:00.
        if (TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus())
                && "yard".equals(truckVisitDetails.getTvdtlsNextStageId().toLowerCase())) {
            ExchangeLane wiExchangeLane = truckVisitDetails.getTvdtlsExchangeLane();
            Date laneInTime = wiExchangeLane.getLaneInLaneTime();
            Date laneClearedTime = wiExchangeLane.getLaneClearedTime();

            if (laneClearedTime == null || laneClearedTime.before(laneInTime)) {
                transferTime = laneInTime;
            }
        }

        if (transferTime == null) {
            LOGGER.warn(
                    "findTransferTimeForGateMove fails to find transfer time, using default value");
            transferTime = getDefaultTransferTimeForUnknownCases();
        }

        return transferTime;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected String getComponentId() {
        return COMPONENT_ID;
    }

    private static final String COMPONENT_ID = "ROAD_MOVE_COMPONENT";

    /**
     * Stage values are compared in the switch of maybeInclude, so they must stay compile-time
     * constants with distinct values.
     */
    protected static final String TRUCK_STAGE_DEPARTED_EXCHANGE_LANE = "TRUCK_STAGE_DEPARTED_EXCHANGE_LANE";

    protected static final String TRUCK_STAGE_READY_IN_EXCHANGE_LANE = "TRUCK_STAGE_READY_IN_EXCHANGE_LANE";

    protected static final String TRUCK_STAGE_IN_YARD = "TRUCK_STAGE_IN_YARD";

}
