/*
 * Turns each candidate move from the work instruction query into an accepted intrastack move. A
 * candidate whose existing ASC move is managed by the imminent dispatch scheduler is accepted as
 * is. Every other candidate is included without further checks, with its waypoints built from the
 * cached from and to positions and its fields filled in by updateMoveFields.
 */
package com.talbero.control.business.asc.reader.gm;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

public class GrandModelIntrastackMovesComponent extends AbstractGrandModelWorkInstructionComponent {

    @Override
    protected String getComponentId() {
        return COMPONENT_ID;
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        for (ICandidateMove m : getCandidateMovesFromWiQuery()) {

            findAndSetExistingAscMove(m);

            // This path skips waypoint creation and updateMoveFields, so the existing move's
            // fields stay untouched.
            if (m.hasAscMoveEntity() && m.getAscMoveEntity().isManagedByImminentDispatchScheduler()) {
                acceptCandidateMove(m);
                continue;
            }

            //Both endpoints of the move are inside the block or transfer zones
            LocPosition wiToPosition = m.getWiToPositionCached();
            LocPosition wiFromPosition = m.getWiFromPositionCached();
            m.setStateIncluded("both endpoints of the move are in the block or transfer zones");
            m.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(wiFromPosition));
            m.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(wiToPosition));
            // Must follow the waypoint setters, since updateMoveFields asserts that both waypoints
            // are present.
            updateMoveFields(m);
            acceptCandidateMove(m);
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(GrandModelIntrastackMovesComponent.class);
    private static final String COMPONENT_ID = "INTRASTACK_MOVE_COMPONENT_ID";

}
