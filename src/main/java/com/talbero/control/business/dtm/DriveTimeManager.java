/*
 * Answers drive-time queries for a worker between two waypoints by delegating to an injected drive
 * model. When the model returns its invalid-drive-time marker, a warning naming both waypoints is
 * logged, but the marker is still returned to the caller. The four-argument overload uses the
 * current time as both the origin and the destination time. setDriveModel must be called before
 * any query, because the model field starts out null.
 */
package com.talbero.control.business.dtm;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Calculates the time it takes for an agv to go from one location to another.
 */
@SuppressWarnings("unused")
public class DriveTimeManager implements IDriveTimeManager {
    public static final String BEAN_ID = "driveTimeManager";

    /**
     * Null until setDriveModel is called; both getDriveTime overloads dereference it without a
     * check.
     */
    private IDriveModel _driveModel;

    @Override
    public Double getDriveTime(IWorker inWorker, IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest,
                               CheJobStepStateEnum inJobStepState, Date inTimeAtOrig, Date inTimeAtDest)
        throws BizViolation {

        Double driveTimeMin = _driveModel.getDriveTime(inWorker, inWpOrig, inWpDest, inJobStepState, inTimeAtOrig, inTimeAtDest);
        // Calling equals on the constant means a null result from the model is compared rather
        // than causing an exception here.
        if (IDriveModel.INVALID_DRIVE_TIME.equals(driveTimeMin)) {
            LOGGER.warn("getDriveTime() returning invalid drive time from " + inWpOrig.getNameKey() + " to " + inWpDest.getNameKey());
        }
        return driveTimeMin;
    }

    @Override
    public Double getDriveTime(IWorker inWorker, IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest,
                               CheJobStepStateEnum inJobStepState) throws BizViolation {
        // The same instant is used for both times, so the model sees a zero-length time window at
        // the moment of the call.
        Date now = ArgoUtils.timeNow();
        return getDriveTime(inWorker, inWpOrig, inWpDest, inJobStepState, now, now);
    }

    @Override
    @NotNull
    public IDriveModel getDriveModel() {
        return _driveModel;
    }

    /**
     * @param inDriveModel drive model
     */
    public void setDriveModel(@NotNull IDriveModel inDriveModel) {
        _driveModel = inDriveModel;
    }

    private static final Logger LOGGER = Logger.getLogger(DriveTimeManager.class);
}
