package com.talbero.control.portal.dtm.providers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the drive data (distances or times) between waypoints, and the waypoints by name.
 */
public interface IDriveDataProvider {

    /**
     * The drive data given when there is none between two waypoints.
     */
    Double INVALID_DRIVE_DATA = 1E8;

    /**
     * @return the drive data between the waypoints, or {@link #INVALID_DRIVE_DATA} if there is none
     */
    double getDriveData(IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest, CheJobStepStateEnum inJobStepState, Date inTimeAtOrig,
                        Date inTimeAtDest) throws BizViolation;

    /**
     * Drops what is held for the yard.
     *
     * @param inYardKey the yard's key
     * @param inForce whether to force it
     */
    void invalidate(@NotNull Serializable inYardKey, boolean inForce);

    /**
     * Drops what is held for the waypoints.
     */
    void invalidate(@NotNull Collection<IAhtWaypoint> inWaypoints);

    /**
     * @return the waypoint of the name, or null if there is none
     */
    @Nullable
    IAhtWaypoint getWaypoint(@Nullable String inWaypointName);
}
