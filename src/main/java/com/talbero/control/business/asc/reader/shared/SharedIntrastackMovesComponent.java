/*
 * Turns each work instruction from the inherited work-instruction query into a candidate move,
 * links it to any existing move, and runs it through an inclusion step that includes every move
 * unless overridden. Each included move gets start and end waypoints from its cached from and to
 * positions, no horizontal transfer, a purpose found from its work instruction and a cleared
 * interchange time. It is then accepted, and afterwards given an intrastack deadline from a
 * move-time provider bean. Subclasses can change inclusion by overriding maybeInclude, or change
 * where the provider comes from.
 */
package com.talbero.control.business.asc.reader.shared;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Queries all the active intrastack work instructions, creates moves for them, and adds them all to the model.
 */
public class SharedIntrastackMovesComponent extends AbstractWorkInstructionComponent {

    private static final Logger LOGGER = Logger.getLogger(SharedIntrastackMovesComponent.class);

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

        for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
            findAndSetExistingAscMove(m);
            maybeInclude(m);
            // Only moves still included after maybeInclude are filled in and accepted; the
            // deadline is set after acceptance, on the same candidate object.
            if (m.isIncluded()) {
                updateMoveFields(m);
                acceptCandidateMove(m);
                updateIntrastackDeadlineTime(m);
            }
        }
    }

    protected void maybeInclude(ICandidateMove inMove) {
        // The default implementation includes all intrastack moves
        inMove.setStateIncluded("accepting the intrastack move");
    }

    protected void updateIntrastackDeadlineTime(ICandidateMove inMove) {

        IWiMoveTimeProvider provider = getWiMoveTimeProvider();
        // The provider works out the time for the work instruction relative to the base class's
        // snapshot time; a null result leaves the move's deadline as it was and adds no audit
        // entry.
        Date emt = provider.getWiMoveTime(inMove.getWorkInstruction(), _snapshotTime);
        if (emt != null) {
            inMove.addAuditMessage("setting intrastack deadline time: " + emt);
            inMove.setIntrastackDeadline(emt);
        }
    }

    protected void updateMoveFields(ICandidateMove inMove) {
        inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(inMove.getWiFromPositionCached()));
        inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(inMove.getWiToPositionCached()));
        inMove.setTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
        inMove.setMovePurpose(findMovePurposeFromWi(inMove));
        // Cleared explicitly, since a move with no horizontal transfer has no interchange with a
        // transport.
        inMove.setTransportInterchangeTime(null);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected String getComponentId() {
        return COMPONENT_ID;
    }


    protected IWiMoveTimeProvider getWiMoveTimeProvider() {
        // Looked up by bean name on every call and cast; a subclass can override this to supply
        // another provider.
        return (IWiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");
    }

    private static final String COMPONENT_ID = "INTRASTACK_MOVE_COMPONENT_ID";
}
