package com.talbero.control.portal.dtm;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers how long a worker takes to drive between two waypoints, through its drive model.
 */
public interface IDriveTimeManager {

    /**
     * @param inWorker the worker driving
     * @param inWpOrig where the drive starts
     * @param inWpDest where the drive ends
     * @param inJobStepState the job step the drive belongs to
     * @param inTimeAtOrig when the worker is at the start, if known
     * @param inTimeAtDest when the worker is at the end, if known
     * @return the drive time in seconds, or {@link IDriveModel#INVALID_DRIVE_TIME} if there is no valid route
     */
    Double getDriveTime(@NotNull IWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                        @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest)
            throws BizViolation;

    /**
     * The drive time with no times at the waypoints given.
     *
     * @return the drive time in seconds, or {@link IDriveModel#INVALID_DRIVE_TIME} if there is no valid route
     */
    Double getDriveTime(@NotNull IWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                        @NotNull CheJobStepStateEnum inJobStepState)
            throws BizViolation;

    /**
     * @return the drive model the drive times come from
     */
    @NotNull
    IDriveModel getDriveModel();
}
