package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import org.jetbrains.annotations.NotNull;

/**
 * How long a worker takes for the parts of a move, in seconds, and whether it can do the move at all.
 */
public interface IMoveTimeCalculator<W extends IWorker, M extends IMove> extends IAscCalculator {

    /**
     * Evaluates to "IMoveTimeCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = IMoveTimeCalculator.class.getSimpleName();

    /**
     * Returns true if the worker can do the move.
     */
    boolean isAssignable(@NotNull W inWorker, @NotNull M inMove);

    /**
     * Returns the crane idle cutoff time of the move.
     */
    double getCraneIdleCutoffTime(@NotNull W inWorker, @NotNull M inMove);

    /**
     * Returns the time to travel empty from the end of the first move to the start of the second.
     */
    double getUnladenTravelTime(@NotNull W inWorker, @NotNull M inMove1, @NotNull M inMove2);

    /**
     * Returns the time to travel empty between the two waypoints.
     */
    double getUnladenTravelTime(@NotNull W inWorker, @NotNull IAscWaypoint inFromWaypoint, @NotNull IAscWaypoint inToWaypoint);

    /**
     * Returns the time to carry the unit of the move.
     */
    double getLadenCarryTime(@NotNull W inWorker, @NotNull M inMove);

    /**
     * Returns the time to lift the unit of the move.
     */
    double getLiftTime(@NotNull W inWorker, @NotNull M inMove);

    /**
     * Returns the time to set the unit of the move.
     */
    double getSetTime(@NotNull W inWorker, @NotNull M inMove);

}
