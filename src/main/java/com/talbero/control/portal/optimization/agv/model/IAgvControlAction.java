package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An encapsulation of an action that is available to an agv to perform.  (Actions of interest tend to be dispatches
 * and parks).
 */
public interface IAgvControlAction extends IIndexableObject, IControlAction {

    /**
     * Marks if this control action has actually been selected for action.
     *
     * @return true if was chosen to be done, false otherwise
     */
    boolean isAssigned();

    /**
     * Sanity check the values of this control action model object.
     *
     * @throws BizViolation when something is wrong
     */
    void validate() throws BizViolation;

    /**
     * Mark that this control action has been actually been assigned.
     */
    void markAssigned();

    IAgvControlActionType getControlActionType();

    IAgvJobStepModelContext getJobStepModelContext();

    /**
     * The context's predicate decides which control actions the context applies to.
     */
    void setJobStepModelContext(IAgvJobStepModelContext inJobStepModelContext);
    //TODO see if there is a way to strengthen the typing on these calls
    @Nullable
    Double getJobStepDurationEstimate(@NotNull IAgvJobStepType inAgvJobStepType);
    /**
     * May return null, so callers must check before reading the estimate.
     */
    @Nullable
    IAgvJobStep getJobStepEstimate(IAgvJobStepType inAgvJobStepType);
    void setJobStepEstimate(@NotNull IAgvJobStep inAgvJobStep);

    IAgvWorker getWorker();

    /**
     * DBBackedAgvControlActionPredicate dereferences this move, its kind and its instruction type
     * without null checks, so actions it filters must supply all three.
     */
    IAgvMove getMove();

    /**
     * The next job step to be performed in this control action.
     *
     * @return job step type
     */
    @Nullable
    IAgvJobStepType getNextJobStepType();

    //The completion of this particular action
    @Nullable
    Date getEstimatedCompletionTime();

    @Nullable
    Date getEstimatedStartTime();

    IAgvWaypoint getEstimatedStartPosition();

    @Nullable
    IAgvControlAction getRelatedControlAction();
    /**
     * Requires a non-null action while the getter is nullable. Passing null to clear the link
     * breaks this contract.
     */
    void setRelatedAction(@NotNull IAgvControlAction inControlAction);

    IAgvWaypoint getOriginWaypoint();

    IAgvWaypoint getDestinationWaypoint();

    /**
     * Gets whether the AGV controlled by this action is underway and TRUELY_AVAILABLE in <tt>true</tt> if so, <tt>false</tt> otherwise
     *
     * @return true if underway
     */
    boolean isUnderway();

    /**
     * Gets the command type that this action will do a on dispatch
     *
     * @return the control command type
     */
    ControlCommandType getControlCommandType();

}
