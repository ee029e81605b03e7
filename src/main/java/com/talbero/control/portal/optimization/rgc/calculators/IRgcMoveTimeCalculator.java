package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.rgc.RgcStatus;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;

import org.jetbrains.annotations.NotNull;

/**
 * How long an RGC takes for the parts of a move, in seconds, and whether it can do the move at all.
 */
public interface IRgcMoveTimeCalculator<W extends IWorker, M extends IMove> extends IRgcCalculator {

    /**
     * Evaluates to "IRgcMoveTimeCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = IRgcMoveTimeCalculator.class.getSimpleName();

    /**
     * Returns whether the worker can do the move.
     */
    boolean isAssignable(@NotNull W inWorker, @NotNull M inMove);

    /**
     * Returns the time to travel unladen from the end of the first move to the start of the second.
     */
    double getUnladenTravelTime(@NotNull W inWorker, @NotNull M inMove1, @NotNull M inMove2);

    /**
     * Returns the time to travel unladen between two waypoints.
     */
    double getUnladenTravelTime(@NotNull W inWorker, @NotNull IRgcWaypoint inFromWaypoint, @NotNull IRgcWaypoint inToWaypoint);

    /**
     * Returns the time for the RGC to travel unladen from a distance along the track to a waypoint.
     */
    double getUnladenTravelTimeFromArbitraryLoc(@NotNull RgcStatus inRgc, double inAlongTrackDistanceTarget, @NotNull IRgcWaypoint inToWaypoint);

    /**
     * Returns the time to carry the unit of the move.
     */
    double getLadenCarryTime(@NotNull W inWorker, @NotNull M inMove);

    /**
     * Returns the time to lift the unit of the move.
     */
    double getLiftTime(@NotNull W inWorker, @NotNull M inMove);

    /**
     * Returns the time to set down the unit of the move.
     */
    double getSetTime(@NotNull W inWorker, @NotNull M inMove);

    /**
     * Returns the distance across the track between two waypoints, in meters.
     */
    double computeCrossTrackDistanceInMeters(IRgcWaypoint inWaypoint1, IRgcWaypoint inWaypoint2);

}
