/*
 * Carries the inputs for one drive time refinement in a typed property map: the worker, job step
 * state, start and end waypoints, and optional times at origin and destination. Callers build it
 * with the chained with methods, each storing one value under its TypedKey. The refinement handler
 * reads the values back through the matching getters. The user context goes to the base extension
 * context.
 */
package com.talbero.external.control.dtm;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.extension.handler.AbstractExtensionContext;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DriveTimeRefinementContext extends AbstractExtensionContext implements HasTypedMap {
    /**
     * Holds arbitrary properties associated with the context.
     */
    protected final TypedMap _properties = TypedMap.create();

    /**
     * Each key pairs a name with its value type; every with method writes one key and the getter
     * of the same name reads it.
     */
    public static final TypedKey<IAhtWorker> AHT_WORKER = TypedKey.create("AHT_WORKER", IAhtWorker.class);
    public static final TypedKey<CheJobStepStateEnum> JOB_STEP_STATE = TypedKey.create("JOB_STEP_STATE", CheJobStepStateEnum.class);
    public static final TypedKey<IAhtWaypoint> START_WAYPOINT = TypedKey.create("START_WAYPOINT", IAhtWaypoint.class);
    public static final TypedKey<IAhtWaypoint> END_WAYPOINT = TypedKey.create("END_WAYPOINT", IAhtWaypoint.class);
    public static final TypedKey<Date> TIME_AT_ORIGIN = TypedKey.create("TIME_AT_ORIGIN", Date.class);
    public static final TypedKey<Date> TIME_AT_DESTINATION = TypedKey.create("TIME_AT_DESTINATION", Date.class);

    public DriveTimeRefinementContext(@NotNull UserContext inUserContext) {
        super(inUserContext);
    }

    /**
     * Returns this so a caller can chain all setters, e.g. new
     * DriveTimeRefinementContext(uc).withAhtWorker(w).withStartWaypoint(a).withEndWaypoint(b).
     */
    public DriveTimeRefinementContext withAhtWorker(@NotNull IAhtWorker inWorker) {
        putValue(AHT_WORKER, inWorker);
        return this;
    }

    public DriveTimeRefinementContext withWorkerJobStep(@NotNull CheJobStepStateEnum inJobStepState) {
        putValue(JOB_STEP_STATE, inJobStepState);
        return this;
    }

    public DriveTimeRefinementContext withStartWaypoint(@NotNull IAhtWaypoint inStartWaypoint) {
        putValue(START_WAYPOINT, inStartWaypoint);
        return this;
    }

    public DriveTimeRefinementContext withEndWaypoint(@NotNull IAhtWaypoint inEndWaypoint) {
        putValue(END_WAYPOINT, inEndWaypoint);
        return this;
    }

    /**
     * May be null; the handler passes both times through to the drive time manager, whose
     * parameters accept null.
     */
    public DriveTimeRefinementContext withTimeAtOrigin(@Nullable Date inTimeAtOrigin) {
        putValue(TIME_AT_ORIGIN, inTimeAtOrigin);
        return this;
    }

    public DriveTimeRefinementContext withTimeAtDestination(@Nullable Date inTimeAtDestination) {
        putValue(TIME_AT_DESTINATION, inTimeAtDestination);
        return this;
    }

    /**
     * Read by the handler's getRefinedDriveTime, which treats worker, waypoints and job step state
     * as required.
     */
    public IAhtWorker getWorker() {
        return getValue(AHT_WORKER);
    }

    public CheJobStepStateEnum getJobStepState() {
        return getValue(JOB_STEP_STATE);
    }

    public IAhtWaypoint getStartWaypoint() {
        return getValue(START_WAYPOINT);
    }

    public IAhtWaypoint getEndWaypoint() {
        return getValue(END_WAYPOINT);
    }

    public Date getTimeAtOrigin() {
        return getValue(TIME_AT_ORIGIN);
    }

    public Date getTimeAtDestination() {
        return getValue(TIME_AT_DESTINATION);
    }

    @Override
    public TypedMap getTypedMap() {
        return _properties;
    }

    @Override
    public String getBriefDescription() {
        // Includes the map's string form, so every stored property appears in the description.
        return "Context for Drive Time Accessor : properties { " + _properties + " }";
    }
}
