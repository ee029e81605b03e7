/*
 * Answers drive-time queries by passing them straight to an injected drive model and returning its
 * result unchanged, without logging or checking it. The four-argument overload passes null for
 * both times rather than the current time. Two bean id constants are declared, and setDriveModel
 * must be called before any query.
 */
package com.talbero.control.business.dtm;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drive time manager for ECI.
 */
public class EciDriveTimeManager implements IDriveTimeManager {
    public static final String BEAN_ID = "pbEnabledEciDriveTimeManager";
    public static final String BASIC_ECI_DRIVE_TIME_MANAGER = "basicEciDriveTimeManager";

    /**
     * Null until setDriveModel is called; the six-argument getDriveTime dereferences it without a
     * check.
     */
    private IDriveModel _driveModel;

    @Override
    @NotNull
    public Double getDriveTime(@NotNull IWorker inWorker, @NotNull IAhtWaypoint inOrigWp, @NotNull IAhtWaypoint inDestWp,
                               @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig,
                               @Nullable Date inTimeAtDest) throws BizViolation {
        // Replace this logic with your area specific drive time calculations
        Double retVal = _driveModel.getDriveTime(inWorker, inOrigWp, inDestWp, inJobStepState, inTimeAtOrig, inTimeAtDest);
        // Whatever the model returns is passed on as-is, including its invalid-drive-time marker;
        // the @NotNull on this method holds only if the model never returns null.
        return retVal;
    }

    @Override
    @NotNull
    public Double getDriveTime(@NotNull IWorker inWorker, @NotNull IAhtWaypoint inOrigWp, @NotNull IAhtWaypoint inDestWp,
                               @NotNull CheJobStepStateEnum inJobStepState) throws BizViolation {
        // Unlike DriveTimeManager, which supplies the current time, this overload gives the model
        // no timing information at all.
        return getDriveTime(inWorker, inOrigWp, inDestWp, inJobStepState, null, null);
    }

    @Override
    @NotNull
    public IDriveModel getDriveModel() {
        return _driveModel;
    }

    /**
     * Set drive model
     *
     * @param inDriveModel drive model
     */
    public void setDriveModel(@NotNull IDriveModel inDriveModel) {
        _driveModel = inDriveModel;
    }

    @SuppressWarnings("UnusedDeclaration")
    private static final Logger LOGGER = Logger.getLogger(EciDriveTimeManager.class);
}
