package com.talbero.control.business.asc.reader.gm;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Generates ASC moves for AGV transfers into and out of the block.
 * Note: We currently do NOT support all possible scenarios for AGV moves. Some may need to be excluded, in whole or in part.
 *
 */
public class GrandModelAgvMovesComponent extends AbstractGrandModelWorkInstructionComponent {

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // Each candidate is first linked to any existing ASC move. Moves run by the imminent
        // dispatch scheduler are accepted as they are, without being re-evaluated or having their
        // fields rewritten.
        Iterable<ICandidateMove> candidateMoves = getCandidateMovesFromWiQuery();

        for (ICandidateMove m : candidateMoves) {

            findAndSetExistingAscMove(m);

            if (m.hasAscMoveEntity() && m.getAscMoveEntity().isManagedByImminentDispatchScheduler()) {
                acceptCandidateMove(m);
                continue;
            }

            maybeInclude(m);
            if (m.isIncluded()) {
                // Every handler that includes a move also stores the target time. updateMoveFields
                // reads it back through the overridden getHolisticTargetTime, so it must be
                // present before that call.
                assertTrue("must have HOLISTIC_TARGET_TIME", m.containsOptionalProperty(HOLISTIC_TARGET_TIME_PROPERTY, Date.class));
                updateMoveFields(m);
                acceptCandidateMove(m);
            }

        }

    }

    /**
     * There are four cases: deliver (inbound from the transfer zone), reclaim (inbound from
     * elsewhere), receive (outbound to the transfer zone) and return (outbound elsewhere). A move
     * that is neither inbound nor outbound only gets an audit message and is never included.
     */
    protected void maybeInclude(ICandidateMove inMove) {
        if (inMove.isWiInbound()) {
            if (inMove.isWiOriginInTransferZone()) { //deliver
                handleInboundMoveFromTransferZone(inMove);
            } else {
                handleInboundMoveOriginOutsideBlock(inMove); //reclaim
            }
        } else if (inMove.isWiOutbound()) {
            if (inMove.isWiDestinationInTransferZone()) { //receive
                handleOutboundMoveToTransferZone(inMove);
            } else {
                handleOutboundMoveDestinationOutsideBlock(inMove); //return 
            }
        } else {
            inMove.addAuditMessage(Level.ERROR, "expected work instruction to be either inbound or outbound");
        }
    }

    /**
     * An inbound work instruction is generated for an inbound transfer move that moves a unit from an AGV to a position in the block.
     *
     * @param inMove
     */
    protected void handleInboundMoveFromTransferZone(ICandidateMove inMove) {
        //work instruction for Inbound Itv
        WorkInstruction agvWi = inMove.getWorkInstruction().getPreviousWorkInstruction();
        // The target time is taken from the first of these that is not null: the ITV transfer
        // time, the ready-move default if the unit already sits in the transfer zone, the AGV
        // instruction's estimated move time, and finally the unknown-case default.
        Date targetTime = null;

        // Without the preceding AGV instruction there is no transfer to time, so the move is
        // excluded.
        if (agvWi == null) {
            inMove.setStateExcluded("handleInboundMoveFromTransferZone: no previous work instruction");
            return;
        }

        targetTime = findTransferTimeForInboundItv(agvWi, inMove);


        if (targetTime == null && isUfvInTransferZone(inMove.getWorkInstruction().getWiUfv())) {
            //the unit is already in the transfer zone and there is no itv work instruction; we will use defaults to allow the unit to be picked earlier
            WorkInstruction ascWi = inMove.getWorkInstruction();
            LOGGER.debug("unit is already in transfer zone, target time will be adjusted accordingly " + ascWi);
            targetTime = getDefaultTransferTimeForReadyInboundMove();
        }

        if (targetTime == null) {
            targetTime = agvWi.getWiEstimatedMoveTime(); //default 
        }

        if (targetTime == null) {
            targetTime = getDefaultTransferTimeForUnknownCases();
            inMove.addAuditMessage("cannot determine transfer time, using default value for unknown cases: " + targetTime);
        }

        inMove.setStateIncluded("handleInboundMoveFromTransferZone");
        inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(inMove.getWiFromPositionCached()));
        inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(inMove.getWiToPositionCached()));
        inMove.setOptionalProperty(HOLISTIC_TARGET_TIME_PROPERTY, targetTime);
    }

    /**
     * An outbound work instruction is generated for an outbound transfer move that moves a unit from a position in the block to an AGV.
     *
     * @param inMove
     */
    protected void handleOutboundMoveToTransferZone(ICandidateMove inMove) {
        // For outbound moves the AGV instruction follows the ASC one. Its transfer time falls back
        // directly to the unknown-case default.
        WorkInstruction agvWi = inMove.getWorkInstruction().getNextWorkInstruction();
        Date targetTime = null;

        if (agvWi == null) {
            inMove.setStateExcluded("handleOutboundMoveToTransferZone: asc work instruction does not have next work instruction");
            return;
        }

        targetTime = findTransferTimeForOutboundItv(agvWi, inMove);


        if (targetTime == null) {
            targetTime = getDefaultTransferTimeForUnknownCases();
            inMove.addAuditMessage("cannot determine transfer time, using default value for unknown cases: " + targetTime);
        }

        inMove.setStateIncluded("handleOutboundMoveToTransferZone");
        inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(inMove.getWiFromPositionCached()));
        inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(inMove.getWiToPositionCached()));
        inMove.setOptionalProperty(HOLISTIC_TARGET_TIME_PROPERTY, targetTime);

    }

    /**
     * An outbound work instruction that returns a unit from a position in the block to a position outside the block.
     * Only moves with an estimated move time before the grand model time frame end are included.
     *
     * @param inMove
     */
    protected void handleOutboundMoveDestinationOutsideBlock(ICandidateMove inMove) {
        WorkInstruction wi = inMove.getWorkInstruction();
        Date wiEstimatedMoveTime = wi.getWiEstimatedMoveTime();

        if (wiEstimatedMoveTime == null) {
            inMove.setStateExcluded("outbound work instruction does not contain an estimated move time");
            return;
        }

        // The boundary is exclusive: an estimated move time equal to the frame end is excluded.
        if (!wiEstimatedMoveTime.before(_grandModelTimeFrame)) {
            inMove.setStateExcluded("outbound move is not within time frame to be considered by asc scheduler, wiEmt=" + wiEstimatedMoveTime);
            return;
        }

        IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(inMove.getWiFromPositionCached());
        // For a return, the move ends at the transfer point closest to the block position, chosen
        // for the instruction's move kind. If no transfer point is found, the move is excluded.
        IAscWaypoint endWaypoint = findMostLikelyTransferZone(inMove, startWaypoint);
        if (endWaypoint == null) {
            inMove.setStateExcluded("cannot locate a suitable transfer point");
            return;
        }
        inMove.setStateIncluded("estimated move time within grand model time frame, wiEmt=" + wiEstimatedMoveTime);
        inMove.setStartWaypoint(startWaypoint);
        inMove.setEndWaypoint(endWaypoint);
        inMove.setOptionalProperty(HOLISTIC_TARGET_TIME_PROPERTY, wiEstimatedMoveTime);
    }

    /**
     * An inbound work instruction that reclaims a unit from a position outside the block.
     * Only moves with an estimated move time before the grand model time frame end are included.
     *
     * @param inMove
     */
    protected void handleInboundMoveOriginOutsideBlock(ICandidateMove inMove) {
        WorkInstruction wi = inMove.getWorkInstruction();
        Date wiEstimatedMoveTime = inMove.getWiEstimatedMoveTime();

        if (wiEstimatedMoveTime == null) {
            inMove.setStateExcluded("inbound work instruction does not contain an estimated move time");
            return;
        }

        if (!wiEstimatedMoveTime.before(_grandModelTimeFrame)) {
            inMove.setStateExcluded("inbound move is not within time frame to be considered by asc scheduler, wiEmt=" + wiEstimatedMoveTime);
            return;
        }

        IAscWaypoint endWaypoint = _waypointFactory.createWaypointForLocPosition(inMove.getWiToPositionCached());
        // For a reclaim, the move starts at the transfer point closest to its destination in the
        // block.
        IAscWaypoint startWaypoint = findMostLikelyTransferZone(inMove, endWaypoint);
        if (startWaypoint == null) {
            inMove.setStateExcluded("cannot locate a suitable transfer point");
            return;
        }
        inMove.setStateIncluded("estimated move time within grand model time frame, wiEmt=" + wiEstimatedMoveTime);
        inMove.setStartWaypoint(startWaypoint);
        inMove.setEndWaypoint(endWaypoint);
        inMove.setOptionalProperty(HOLISTIC_TARGET_TIME_PROPERTY, wiEstimatedMoveTime);
    }

    /**
     * Returns the time the include handlers stored, which for transfer-zone moves may differ from
     * the estimated move time.
     */
    @Override
    protected Date getHolisticTargetTime(ICandidateMove inMove) {
        return (Date) inMove.getOptionalProperty(HOLISTIC_TARGET_TIME_PROPERTY);
    }

    @Override
    protected String getComponentId() {
        return COMPONENT_ID;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(GrandModelAgvMovesComponent.class);
    private static final String COMPONENT_ID = "AGV_MOVE_COMPONENT";
    private static final String HOLISTIC_TARGET_TIME_PROPERTY = "HOLISTIC_TARGET_TIME_PROPERTY";
}
