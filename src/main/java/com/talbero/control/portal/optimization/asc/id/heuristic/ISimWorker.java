package com.talbero.control.portal.optimization.asc.id.heuristic;

import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.io.Serializable;

/**
 * A worker as the heuristic scheduler plays it forward: where it is and when it is free.
 */
public interface ISimWorker extends IChoiceGenerator<IProposedAssignment> {

    /**
     * Returns the worker gkey.
     */
    Serializable getWorkerGkey();

    /**
     * Returns the current time.
     */
    int getCurrentTime();

    /**
     * Returns the current location.
     */
    IAscWaypoint getCurrentLocation();

    /**
     * Moves the worker to the destination at the given time.
     */
    void updateLocationAndTime(IAscWaypoint inDestination, int inCurrentTime);

    /**
     * Returns the move step duration.
     */
    int getMoveStepDuration(IAscMoveStep inMoveStep, int inStartTime);

}
