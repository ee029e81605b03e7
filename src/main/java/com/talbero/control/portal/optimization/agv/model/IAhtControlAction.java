/*
 * Describes a control action that pairs an AHT worker with a move. It exposes the action's type,
 * command type, job step estimates, timing, waypoints and a related action. The default methods
 * derive their checks from the move kind's name key and the names matched by the action type.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.framework.util.BizViolation;

import java.util.Arrays;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAhtControlAction extends IIndexableObject, IControlAction {
    boolean isAssigned();

    void validate() throws BizViolation;

    void markAssigned();

    IAhtControlActionType getControlActionType();

    IAhtJobStepModelContext getJobStepModelContext();

    void setJobStepModelContext(IAhtJobStepModelContext inJobStepModelContext);

    @Nullable
    Double getJobStepDurationEstimate(@NotNull IAhtJobStepType inJobStepType);

    @Nullable
    IAhtJobStep getJobStepEstimate(IAhtJobStepType inJobStepType);

    void setJobStepEstimate(@NotNull IAhtJobStep inJobStep);

    IAhtWorker getWorker();

    IAhtMove getMove();

    @Nullable
    IAhtJobStepType getNextJobStepType();

    @Nullable
    Date getEstimatedCompletionTime();

    @Nullable
    Date getEstimatedStartTime();

    IAhtWaypoint getEstimatedStartPosition();

    @Nullable
    IAhtControlAction getRelatedControlAction();

    void setRelatedAction(@NotNull IAhtControlAction inRelatedAction);

    IAhtWaypoint getOriginWaypoint();

    IAhtWaypoint getDestinationWaypoint();

    boolean isUnderway();

    ControlCommandType getControlCommandType();

    /**
     * Compares the given name with the name key of the move's kind using String.equals, so the
     * match is case-sensitive and "LOAD" does not match "load".
     */
    default boolean isMoveKind(@NotNull String inMoveKind) {
        return inMoveKind.equals(getMove().getMoveKind().getNameKey());
    }

    default boolean isParkIdle() {
        // Returns true only when the worker is auto-dispatched and the action type matches all of
        // Park and Idle. The worker check runs first, so the action type is never consulted for a
        // worker that is not auto-dispatched.
        return getWorker().isAutoDispacthed() && getControlActionType().isMatchingAll(Arrays.asList("Park", "Idle"));
    }

    default boolean isDispatchToBusy() {
        // Unlike isParkIdle, this ignores the worker and tests only the action type against
        // Dispatch and Busy.
        return getControlActionType().isMatchingAll(Arrays.asList("Dispatch", "Busy"));
    }
}
