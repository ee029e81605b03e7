/*
 * Estimates ASC crane move timings in seconds: unladen gantry travel between waypoints, laden
 * carry, lift, set and an idle cutoff. Distances come from bay coordinates (tier coordinates for
 * lift and set) in centimetres, are converted to metres and are divided by the worker's kinematic
 * velocities. With setUseConstants(true), lift and set times are replaced by configured constants,
 * while travel and carry keep their velocity-based time and add a configured constant.
 * setAscConfigProvider must run before constants mode yields non-zero constants, and setAscModel
 * must run before unladen travel is asked for between two waypoints in the same transfer zone
 * block.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This implementation of the {@link com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator} interface calculates
 * ASC move times using the velocities from the worker's kinematic constants, unless these are over-ridden
 * using system constants.
 *
 */
public class DistanceBasedMoveTimeCalculator extends AbstractAscCalculator implements IMoveTimeCalculator<IAscWorker, IAscMove> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAscConfigProvider(final IAscConfigurationProvider inConfigProvider) {
        // The four constants are copied once here, so later changes in the provider are not seen;
        // they only take effect while _useConstants is true.
        _liftTimeConstant = inConfigProvider.getLiftTimeConstantInSecs();
        _setTimeConstant = inConfigProvider.getSetTimeConstantInSecs();
        _ladenTimeConstant = inConfigProvider.getLadenTravelTimeConstantInSecs();
        _unladenTimeConstant = inConfigProvider.getUnladenTravelTimeConstantInSecs();
    }

    /**
     * Set a flag to use either system constants for move time, or calculate using {@link IAscModel} data and worker velocities.
     *
     * @param inUseConstants if <tt>true</tt>, system constants will be used, otherwise the move times will be variable.
     */
    public void setUseConstants(boolean inUseConstants) {
        // Lift and set then return the constant in place of the height-based time; unladen travel
        // and laden carry still use velocity and add their constant on top.
        _useConstants = inUseConstants;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAssignable(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove) {
        // The worker must be able to reach both ends of the move; reaching only one of them makes
        // the pair unassignable.
        return inWorker.isAccessible(inMove.getStartWaypoint()) && inWorker.isAccessible(inMove.getEndWaypoint());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getCraneIdleCutoffTime(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove) {
        // Returns the time for a return trip between the move's end bay and the worker's home bay
        // at unladen speed. For example, bay coordinates 1200 and 3700 cm give 25 m; at 2.5 m/s
        // that is 10 s, so the cutoff is 20 s. No constant is added in either mode.
        double meters = getMetersBetweenBays(inMove.getEndWaypoint(), inWorker.getHomeWaypoint());
        double unladenVelocity = inWorker.getKinematicConstants().getAverageUnladenGantryVelocity();
        return 2 * calculateTime(meters, unladenVelocity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getUnladenTravelTime(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove1, @NotNull IAscMove inMove2) {
        // The travel runs from where the first move finishes to where the second move starts.
        return getUnladenTravelTime(inWorker, inMove1.getEndWaypoint(), inMove2.getStartWaypoint());
    }

    /**
     * Value set into ascModel
     */
    @Override
    public void setAscModel(IAscModel inModel) {
        // The model is only read by unladen travel between two waypoints in the same transfer zone
        // block, to look up that block.
        _ascModel = inModel;
    }

    protected double getMetersToExitAndEnterTz() {
        // Fixed distance used in place of the bay distance when travel inside a transfer zone
        // needs trolleying but that zone does not allow it.
        return 26.0;

    }

    protected boolean isTzTrolleyAllowed(IAscBlock inAscBlock) {

        // A block that supports Delivery or Receival moves does not allow trolleying inside its
        // transfer zone; a block that supports neither allows it.
        boolean mannedAreas = inAscBlock.blockSupportsMoveKind(WiMoveKindEnum.Delivery) || inAscBlock.blockSupportsMoveKind(WiMoveKindEnum.Receival);

        return !mannedAreas;
    }

    protected boolean areCellCoordsApproximatelyEqual(@NotNull IAscWaypoint inWaypoint1, @NotNull IAscWaypoint inWaypoint2) {
        // TODO should probably be the length of a TZ cell
        return Math.abs(inWaypoint1.getCoordinates().getCellCoord() - inWaypoint2.getCoordinates().getCellCoord()) <= 100;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getUnladenTravelTime(@NotNull IAscWorker inWorker, @NotNull IAscWaypoint inFromWaypoint, @NotNull IAscWaypoint inToWaypoint) {
        // Both waypoints must be in a transfer zone and share a block name; otherwise the model is
        // never consulted and the bay distance is used.
        boolean waypointsInSameTz = (inFromWaypoint.isInTransferZone() && inToWaypoint.isInTransferZone()) &&
                (inFromWaypoint.getCoordinates().getBlockName().equals(inToWaypoint.getCoordinates().getBlockName()));
        // Cell coordinates more than 100 apart count as needing trolley travel; a difference of
        // exactly 100 still counts as equal.
        boolean travelRequiresTrollying = !areCellCoordsApproximatelyEqual(inFromWaypoint, inToWaypoint);
        boolean transferZoneAllowsTrolleying = true;
        if (waypointsInSameTz) {
            // The block is looked up by the from waypoint's block name, which equals the to
            // waypoint's name in this branch.
            IAscBlock tzBlock = _ascModel.getASCLayout().getBlock(inFromWaypoint.getCoordinates().getBlockName());
            transferZoneAllowsTrolleying = isTzTrolleyAllowed(tzBlock);
        }

        double meters;
        // Only the case of same zone, trolleying needed and trolleying not allowed uses the fixed
        // 26 m, even if the bays are identical; for example, cells 0 and 500 in a Delivery block
        // give 26 m.
        if (waypointsInSameTz && travelRequiresTrollying && !transferZoneAllowsTrolleying) {
            meters = getMetersToExitAndEnterTz();
        } else {
            meters = getMetersBetweenBays(inFromWaypoint, inToWaypoint);
        }

        double unladenVelocity = inWorker.getKinematicConstants().getAverageUnladenGantryVelocity();
        double unladenTravelTime = calculateTime(meters, unladenVelocity);

        double unladenTravelConstant = 0.0;
        // The constant is added to the distance-based time instead of replacing it.
        if (_useConstants) {
            unladenTravelConstant = _unladenTimeConstant;
        }

        return unladenTravelTime + unladenTravelConstant;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getLadenCarryTime(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove) {
        // Carry distance is the bay distance from the move's start to its end, at the worker's
        // laden gantry velocity.
        double meters = getMetersBetweenBays(inMove.getStartWaypoint(), inMove.getEndWaypoint());
        double ladenVelocity = inWorker.getKinematicConstants().getAverageLadenGantryVelocity();
        double ladenCarryTime = calculateTime(meters, ladenVelocity);

        if (WaMovePurposeEnum.HOUSEKEEPING.equals(inMove.getMovePurpose())) {
            // Only the velocity-based part is scaled; the laden constant added below is not.
            ladenCarryTime *= _housekeepingLadenMoveFactor;
        }

        double ladenCarryConstant = 0.0;
        if (_useConstants) {
            ladenCarryConstant = _ladenTimeConstant;
        }

        return ladenCarryTime + ladenCarryConstant;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getLiftTime(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove) {
        double liftTime;

        // In constants mode the height calculation is skipped, but the remote-operator, rehandle
        // and housekeeping adjustments below still apply.
        if (_useConstants) {
            liftTime = _liftTimeConstant;
        } else {

            double heightCm = inMove.getStartWaypoint().getCoordinates().getTierCoord();
            double ascSpreaderHeightCm = inWorker.getKinematicConstants().getMaximumGantrySpreaderHeight();
            // The hoist distance is the gap between the start tier height and the maximum spreader
            // height. For example, 1800 cm and 300 cm give 15 m, which at 0.5 m/s is 30 s.
            double absDistance = convertToMeters(Math.abs(ascSpreaderHeightCm - heightCm));
            double liftVelocity = inWorker.getKinematicConstants().getAverageLadenLiftVelocity();
            liftTime = calculateTime(absDistance, liftVelocity);

        }

        // The extension is added before the rehandle and housekeeping rules, so the housekeeping
        // factor scales it too.
        if (requiresRemoteOperatorForLift(inMove)) {
            liftTime += getRemoteOperatorLiftTimeExtension(inMove);
        }

        WaMovePurposeEnum movePurpose = inMove.getMovePurpose();
        // A rehandle returns early at no less than twice the configured rehandle time, and the
        // housekeeping factor is not applied. With the default of 40, a computed 15 s becomes 80
        // s.
        if (WaMovePurposeEnum.REHANDLE.equals(movePurpose)) {
            // grab and reposition associated with a rehandle pair should mirror each other
            return Math.max(liftTime, 2 * _rehandleLiftAndSetTime);
        } else if (WaMovePurposeEnum.HOUSEKEEPING.equals(movePurpose)) {
            // The factor defaults to 1, which leaves the time unchanged.
            liftTime *= _housekeepingLadenMoveFactor;
        }

        return liftTime;
    }

    @Override
    public double getSetTime(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove) {
        double setTime;

        // Set mirrors lift but measures from the end waypoint's tier, uses the set velocity and
        // applies no purpose-based adjustment.
        if (_useConstants) {
            setTime = _setTimeConstant;
        } else {

            double heightCm = inMove.getEndWaypoint().getCoordinates().getTierCoord();
            double ascSpreaderHeightCm = inWorker.getKinematicConstants().getMaximumGantrySpreaderHeight();
            double absDistance = convertToMeters(Math.abs(ascSpreaderHeightCm - heightCm));
            double setVelocity = inWorker.getKinematicConstants().getAverageLadenSetVelocity();
            setTime = calculateTime(absDistance, setVelocity);

        }

        // The set extension depends only on this flag, not on the lift flag.
        if (requiresRemoveOperatorForSet(inMove)) {
            setTime += getRemoteOperatorSetTimeExtension(inMove);
        }

        return setTime;
    }

    public boolean requiresRemoteOperatorForLift(@NotNull IAscMove inMove) {
        // Only a Boolean TRUE property counts; a missing property or any other value means no
        // remote operator.
        return Boolean.TRUE.equals(inMove.getOptionalProperty("REMOTE_OPERATOR_LIFT"));
    }

    public boolean requiresRemoveOperatorForSet(@NotNull IAscMove inMove) {
        return Boolean.TRUE.equals(inMove.getOptionalProperty("REMOTE_OPERATOR_SET"));
    }

    public double getRemoteOperatorLiftTimeExtension(@NotNull IAscMove inMove) {
        double remoteLiftExtension = 0;

        // The seconds are read only when the property is present as a Double; otherwise the
        // extension is 0.
        if (inMove.containsOptionalProperty("REMOTE_OPERATOR_LIFT_SECONDS", Double.class)) {
            remoteLiftExtension = (Double) inMove.getOptionalProperty("REMOTE_OPERATOR_LIFT_SECONDS");
        }

        return remoteLiftExtension;
    }

    public double getRemoteOperatorSetTimeExtension(@NotNull IAscMove inMove) {
        double remoteSetExtension = 0;

        if (inMove.containsOptionalProperty("REMOTE_OPERATOR_SET_SECONDS", Double.class)) {
            remoteSetExtension = (Double) inMove.getOptionalProperty("REMOTE_OPERATOR_SET_SECONDS");
        }

        return remoteSetExtension;
    }

    public void setRehandleLiftAndSetTimeInSeconds(int inTime) {
        _rehandleLiftAndSetTime = inTime;
    }

    /**
     * Scales laden carry and lift times for housekeeping moves; set time and the constants are not
     * scaled.
     */
    public void setHousekeepingLadenMoveFactor(double inFactor) {
        _housekeepingLadenMoveFactor = inFactor;
    }

    /**
     * Distance is in metres and velocity in metres per second. Under double arithmetic, a zero
     * velocity gives infinity, or NaN when the distance is also zero.
     */
    protected double calculateTime(double inDistance, double inVelocity) {
        return inDistance / inVelocity;
    }

    protected double getMetersBetweenBays(@NotNull IAscWaypoint inWaypoint1, @NotNull IAscWaypoint inWaypoint2) {
        // The absolute difference makes the distance symmetric in the two waypoints.
        return convertToMeters(Math.abs(inWaypoint1.getCoordinates().getBayCoord() - inWaypoint2.getCoordinates().getBayCoord()));
    }

    protected double getMetersBetweenCells(@NotNull IAscWaypoint inWaypoint1, @NotNull IAscWaypoint inWaypoint2) {
        return convertToMeters(Math.abs(inWaypoint1.getCoordinates().getCellCoord() - inWaypoint2.getCoordinates().getCellCoord()));
    }

    private double convertToMeters(double inCentimeters) {
        // Bay, cell and tier coordinates are taken as centimetres; for example, 2500 cm becomes 25
        // m.
        return (inCentimeters * CONVERSION_FACTOR_CM_TO_M);
    }

    // velocity will be ignored, and move times derived from constants
    private boolean _useConstants = false;
    /**
     * Zero until setAscConfigProvider copies the configured values.
     */
    private double _liftTimeConstant = 0;
    private double _setTimeConstant = 0;

    private double _ladenTimeConstant = 0;
    private double _unladenTimeConstant = 0;
    /**
     * Base time in seconds for a rehandle; getLiftTime doubles it as the floor for a rehandle
     * lift.
     */
    private int _rehandleLiftAndSetTime = 40;
    private IAscModel _ascModel;

    private static final double CONVERSION_FACTOR_CM_TO_M = 0.01;
    /**
     * A factor of 1 leaves housekeeping moves unscaled.
     */
    private double _housekeepingLadenMoveFactor = 1;

    private static final Logger LOGGER = Logger.getLogger(DistanceBasedMoveTimeCalculator.class);

}
