/*
 * Resolves a drive time for a worker between two waypoints and scales it by a multiplier, capping
 * the result at 10000. executeInternal takes a DriveTimeRefinementContext from the parameter map
 * under "REFINEMENT_CONTEXT". getRefinedDriveTime unpacks the context's six values,
 * getBaseDriveTime asks the drive time manager bean for the raw value, and refineDriveTime applies
 * the multiplier. The multiplier is picked by whether either end is a cantilever transfer
 * position, or else by which length band the raw value falls in. Band limits and multipliers are
 * overridable getters; here every multiplier is 1.0, so only the cap changes a valid value.
 */
package com.talbero.external.control.dtm;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.external.framework.AbstractGeneralN4CodeExtension;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractDriveTimeRefinementHandler extends AbstractGeneralN4CodeExtension implements EDriveTimeRefinementHandler {

    /**
     * Protected so subclasses log through the same logger.
     */
    protected static final Logger LOGGER = Logger.getLogger(AbstractDriveTimeRefinementHandler.class);

    /**
     * Upper bound on every refined value; invalid, infeasible or non-positive base values bypass
     * it because they are returned before any refinement.
     */
    protected static final Double DEFAULT_MAX_DRIVE_TIME = 10000.0d;

    /**
     * The bean is looked up by name on each call, so a subclass that overrides
     * getDriveTimeManagerBean switches manager; a bean of another type fails the cast with
     * ClassCastException.
     */
    public IDriveTimeManager getDriveTimeManager() {
        return (IDriveTimeManager) Roastery.getBean(getDriveTimeManagerBean());
    }

    @Override
    public Object executeInternal(Map<String, Object> inParams) {
        DriveTimeRefinementContext context = (DriveTimeRefinementContext) inParams.get("REFINEMENT_CONTEXT");
        // Without a context the method returns a plain Object, not a Double, so callers must not
        // assume a numeric result.
        if (context == null) {
            LOGGER.warn("Context is null, drive time cannot be resolved");
            return new Object();
        }
        return getRefinedDriveTime(context);
    }

    @Override
    public String getDriveTimeManagerBean() {
        return "pbEnabledEciDriveTimeManager";
    }

    @Override
    public Double getRefinedDriveTime(@NotNull DriveTimeRefinementContext inContext) {
        IAhtWorker worker = inContext.getWorker();
        IAhtWaypoint startWp = inContext.getStartWaypoint();
        IAhtWaypoint endWp = inContext.getEndWaypoint();
        CheJobStepStateEnum jobStepState = inContext.getJobStepState();
        Date timeAtOrigin = inContext.getTimeAtOrigin();
        Date timeAtDest = inContext.getTimeAtDestination();

        // The raw value must be resolved first because refineDriveTime decides both whether to
        // refine and which band applies from it.
        Double baseDriveTime = getBaseDriveTime(worker, startWp, endWp, jobStepState, timeAtOrigin, timeAtDest);
        return refineDriveTime(baseDriveTime, worker, startWp, endWp, jobStepState, timeAtOrigin, timeAtDest);
    }

    /**
     *
     * @param inWorker        {@link IAhtWorker}
     * @param inWpOrig        origin {@link IAhtWaypoint}
     * @param inWpDest        destination {@link IAhtWaypoint}
     * @param inJobStepState  {@link CheJobStepStateEnum}
     * @param inTimeAtOrig    {@link Date}
     * @param inTimeAtDest    {@link Date}
     * @return the drive time from the drive time manager, or the invalid drive time on error
     */
    protected Double getBaseDriveTime(@NotNull IAhtWorker inWorker,
                                      @NotNull IAhtWaypoint inWpOrig,
                                      @NotNull IAhtWaypoint inWpDest,
                                      @NotNull CheJobStepStateEnum inJobStepState,
                                      @Nullable Date inTimeAtOrig,
                                      @Nullable Date inTimeAtDest) {

        // Stays INVALID_DRIVE_TIME if the manager throws BizViolation; that value then makes
        // refineDriveTime skip refinement. Other exceptions are not caught and propagate.
        Double result = IDriveModel.INVALID_DRIVE_TIME;
        try {
            result = getDriveTimeManager().getDriveTime(inWorker, inWpOrig, inWpDest,
                    inJobStepState, inTimeAtOrig, inTimeAtDest);
        } catch (BizViolation inBizViolation) {
            log(Level.ERROR, "Error while resolving drive time: " + inBizViolation.getLocalizedMessage());
        }
        return result;
    }

    protected Double refineDriveTime(@NotNull Double inBaseDriveTime,
                                     @NotNull IAhtWorker inWorker,
                                     @NotNull IAhtWaypoint inStartWp,
                                     @NotNull IAhtWaypoint inEndWp,
                                     @NotNull CheJobStepStateEnum inJobStepState,
                                     @Nullable Date inTimeAtOrig,
                                     @Nullable Date inTimeAtDest) {

        // These sentinel and non-positive values are passed back unchanged so callers still see
        // the failure; scaling them would hide it.
        if (IDriveModel.INVALID_DRIVE_TIME.equals(inBaseDriveTime) ||
                IDriveModel.INFEASIBLE_DRIVE_TIME.equals(inBaseDriveTime) ||
                inBaseDriveTime <= 0d) {
            StringBuilder msg = new StringBuilder("Drive time between ");
            msg.append(inStartWp.getNameKey())
                    .append(" and ")
                    .append(inEndWp.getNameKey())
                    .append(" is ")
                    .append(inBaseDriveTime)
                    .append(", no refinement will be done");
            LOGGER.warn(msg.toString());
            return inBaseDriveTime;
        }

        double refinedDriveTime = inBaseDriveTime;
        // The cantilever check comes before the length bands, so a cantilever drive uses only its
        // own multiplier. A raw value below 40 uses the short multiplier, 40 up to but not
        // including 200 the medium one, and 200 or more the long one. For example, 150 falls in
        // the medium band: min(10000, 1.0 * 150) = 150. 12000 falls in the long band and is capped
        // to 10000.
        boolean isCantilever = driveInvolvesCantilever(inStartWp, inEndWp);
        if (isCantilever) {
            refinedDriveTime = Math.min(DEFAULT_MAX_DRIVE_TIME, getCantileverDriveTimeMultiplier() * inBaseDriveTime);
        } else if (inBaseDriveTime < getShortDriveTimeRangeLimit()) {
            refinedDriveTime = Math.min(DEFAULT_MAX_DRIVE_TIME, getShortDriveTimeMultiplier() * inBaseDriveTime);
        } else if (inBaseDriveTime >= getShortDriveTimeRangeLimit() && inBaseDriveTime < getMediumDriveTimeRangeLimit()) {
            refinedDriveTime = Math.min(DEFAULT_MAX_DRIVE_TIME, getMediumDriveTimeMultiplier() * inBaseDriveTime);
        } else {
            refinedDriveTime = Math.min(DEFAULT_MAX_DRIVE_TIME, getLongDriveTimeMultiplier() * inBaseDriveTime);
        }
        StringBuilder dtmMessage = new StringBuilder();
        dtmMessage
                .append("Base drive time : ")
                .append(inBaseDriveTime)
                .append(", isCantilever:")
                .append(isCantilever)
                .append(", modified drive time: ")
                .append(refinedDriveTime);
        // Logged only at debug level so that routine refinements do not fill the log.
        LOGGER.debug(dtmMessage);
        return refinedDriveTime;
    }

    @Override
    public double getShortDriveTimeRangeLimit() {
        // Exclusive upper bound of the short band; a raw value of exactly 40 is already medium.
        return 40d;
    }

    @Override
    public double getMediumDriveTimeRangeLimit() {
        // Exclusive upper bound of the medium band; 200 and above count as long.
        return 200d;
    }


    @Override
    public double getShortDriveTimeMultiplier() {
        // The default of 1.0 leaves values unchanged apart from the cap; subclasses override it to
        // scale short drives.
        return 1.0d;
    }

    @Override
    public double getMediumDriveTimeMultiplier() {
        return 1.0d;
    }

    @Override
    public double getLongDriveTimeMultiplier() {
        return 1.0d;
    }

    @Override
    public double getCantileverDriveTimeMultiplier() {
        // Applies to any drive that touches a cantilever at either end, whatever its length.
        return 1.0d;
    }

    /**
     *
     * @param inStartWp {@link IAhtWaypoint}
     * @param inEndWp   {@link IAhtWaypoint}
     * @return if either the start or end waypoint involves a CANTILEVER
     */
    protected boolean driveInvolvesCantilever(@NotNull IAhtWaypoint inStartWp, @NotNull IAhtWaypoint inEndWp) {
        // Calling equals on the constant means a null transfer position type counts as not
        // cantilever instead of throwing.
        return ZoneLocationGroupType.CANTILEVER.equals(inStartWp.getTransferPositionType()) ||
                ZoneLocationGroupType.CANTILEVER.equals(inEndWp.getTransferPositionType());
    }

}
