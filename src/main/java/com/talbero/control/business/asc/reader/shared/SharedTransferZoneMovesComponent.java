/*
 * Accepts transfer-zone work instruction moves: each candidate from the inherited query is linked
 * to any existing move and, when isMoveManagedByScheduler allows it, filled in and accepted.
 * Unlike the intrastack and road components, no inclusion state is set here. Waypoints come from
 * the cached positions, and transfer type, purpose, interchange time and holistic target time each
 * come from an overridable hook.
 */
package com.talbero.control.business.asc.reader.shared;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.apache.log4j.Logger;

public class SharedTransferZoneMovesComponent extends AbstractWorkInstructionComponent{

    private static final Logger LOGGER = Logger.getLogger(SharedTransferZoneMovesComponent.class);

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

        for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
            findAndSetExistingAscMove(m);
            // The default check returns true, so every queried move is accepted unless a subclass
            // filters them.
            if(isMoveManagedByScheduler(m)) {
                updateMoveFields(m);
                acceptCandidateMove(m);
            }
        }
    }

    protected boolean isMoveManagedByScheduler(ICandidateMove inMove) {
        return true;
    }

    protected void updateMoveFields(ICandidateMove inMove) {
        inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(inMove.getWiFromPositionCached()));
        inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(inMove.getWiToPositionCached()));
        inMove.setTransferType(findTransferType(inMove));
        inMove.setMovePurpose(findMovePurpose(inMove));
        inMove.setTransportInterchangeTime(findTransferTime(inMove));
        // The default hook returns null, so the holistic target time is cleared unless a subclass
        // supplies one.
        inMove.setHolisticTargetTime(findHolisticTargetTime(inMove));
    }

    protected Date findTransferTime(ICandidateMove inMove) {
        // The same direction test drives findMovePurpose, so an inbound move pairs TRANSFER_IN
        // with the base class's ready-inbound default time.
        return inMove.isWiInbound() ? getDefaultTransferTimeForReadyInboundMove() : getDefaultTransferTimeForReadyOutboundMove();
    }

    protected Date findHolisticTargetTime(ICandidateMove inMove) {
        return null;
    }

    protected ControlHorizTransferTypeEnum findTransferType(ICandidateMove inMove) {
        return ControlHorizTransferTypeEnum.NO_TRANSFER;
    }

    protected WaMovePurposeEnum findMovePurpose(ICandidateMove inMove)
    {
        return inMove.isWiInbound() ? WaMovePurposeEnum.TRANSFER_IN : WaMovePurposeEnum.TRANSFER_OUT;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected String getComponentId() {
        return COMPONENT_ID;
    }

    private static final String COMPONENT_ID = "TZ_MOVE_COMPONENT";
}
