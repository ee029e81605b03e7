package com.talbero.control.portal.optimization.asc.snapshot.unit;

import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import org.jetbrains.annotations.NotNull;

/**
 * Changes an ASC unit while the model is read or scheduled.
 */
public interface IAscUnitMutator {

    /**
     * Sets whether the unit is a reefer.
     */
    void setIsReefer(boolean inIsReefer);

    /**
     * Removes all moves of the unit.
     */
    void clearMoves();

    /**
     * Removes the given move from the unit.
     */
    void deleteMove(@NotNull IAscMove inMove);

    /**
     * Adds a move after the unit's other moves.
     */
    void addMove(@NotNull IAscMove inMove);

    /**
     * Sets the waypoint where the unit was last known to be.
     */
    void setLastKnownWaypoint(@NotNull IAscWaypoint inWaypoint);

}
