package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * One step of an ASC move, such as a lift or a set, with its times and waypoints.
 */
public interface IAscMoveStep extends IIndexableObject, IJobStepProjection {

    /**
     * Returns the index in workflow.
     */
    int getIndexInWorkflow();

    /**
     * Returns the move.
     */
    @NotNull
    IAscMove getMove();

    /**
     * Returns the operation type.
     */
    @NotNull
    IAscOperationType getOperationType();

    /**
     * Sets the end time.
     */
    void setEndTime(Date inEndTime);

    /**
     * Sets the start time.
     */
    void setStartTime(Date inStartTime);

    /**
     * Returns the start waypoint.
     */
    IAscWaypoint getStartWaypoint();

    /**
     * Sets the start waypoint.
     */
    void setStartWaypoint(IAscWaypoint inWaypoint);

    /**
     * Returns the end waypoint.
     */
    IAscWaypoint getEndWaypoint();

    /**
     * Sets the end waypoint.
     */
    void setEndWaypoint(IAscWaypoint inWaypoint);

    /**
     * Returns the duration of the step.
     */
    int getDuration();

}
