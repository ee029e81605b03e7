package com.talbero.control.portal.dtm.models;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the drive data between two waypoints into a drive time for a worker.
 */
public interface IDriveModel {

    /**
     * The drive time given when there is no valid route between two waypoints; any time at or above
     * it is not a valid one.
     */
    Double INVALID_DRIVE_TIME = 1E8;

    /**
     * The drive time that stands for a drive that cannot be made, below every invalid one, so that a
     * search for the shortest drive never picks an invalid route.
     */
    Double INFEASIBLE_DRIVE_TIME = 1E7;

    /**
     * @param inWorker the worker driving
     * @param inWpOrig where the drive starts
     * @param inWpDest where the drive ends
     * @param inJobStepState the job step the drive belongs to
     * @param inTimeAtOrig when the worker is at the start, if known
     * @param inTimeAtDest when the worker is at the end, if known
     * @return the drive time in seconds, or {@link #INVALID_DRIVE_TIME} if there is no valid route
     */
    Double getDriveTime(@NotNull IWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                        @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest)
            throws BizViolation;

    /**
     * @return the provider of the drive data
     */
    IDriveDataProvider getDriveDataProvider();
}
