package com.talbero.control.portal.dtm;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class allows us to manage the drive model via Excel.
 */
public class ExcelDriveTimeManager implements IDriveTimeManager {

    /**
     * Bean name under which callers look this manager up.
     */
    public static final String BEAN_ID = "excelDriveTimeManager";           // Used by the caller to obtain this bean.

    /**
     * Provide the drive time specified by the drive model. Specifics of the drive time model are provided by the injected
     * drive model. This facilitates Excel-based drive model specifications, so that we can set up drive times as we please.
     */
    @Override
    public Double getDriveTime(final IWorker inWorker,
                               final IAhtWaypoint inWpOrig,
                               final IAhtWaypoint inWpDest,
                               final
                               CheJobStepStateEnum inJobStepState,
                               final Date inTimeAtOrig,
                               final Date inTimeAtDest)
            throws BizViolation {

        // Passes every argument to the injected drive model unchanged. setDriveModel must have
        // been called first, or this throws NullPointerException.
        return _driveModel.getDriveTime(inWorker, inWpOrig, inWpDest, inJobStepState, inTimeAtOrig, inTimeAtDest);
    }

    @Override
    public Double getDriveTime(final IWorker inWorker,
                               final IAhtWaypoint inWpOrig,
                               final IAhtWaypoint inWpDest,
                               final CheJobStepStateEnum inJobStepState)
            throws BizViolation {

        // Reads the clock once and uses it for both origin and destination times, so both are the
        // same instant.
        Date timeNow = ArgoUtils.timeNow();
        return getDriveTime(inWorker, inWpOrig, inWpDest, inJobStepState, timeNow, timeNow);
    }

    @Override
    @NotNull
    public IDriveModel getDriveModel() {
        return _driveModel;
    }

    /**
     * Setter injection. This is the only way _driveModel gets set.
     */
    public void setDriveModel(@NotNull final IDriveModel inDriveModel) {
        _driveModel = inDriveModel;
    }

    private IDriveModel _driveModel;

    private static final Logger LOGGER = Logger.getLogger(ExcelDriveTimeManager.class);
}
