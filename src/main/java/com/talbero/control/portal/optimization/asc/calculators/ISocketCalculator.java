package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import org.jetbrains.annotations.NotNull;

/**
 * Divides the block into sockets and tells in which socket a waypoint lies.
 */
public interface ISocketCalculator extends IAscCalculator {

    /**
     * Evaluates to "ISocketCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = ISocketCalculator.class.getSimpleName();

    /**
     * Returns the number of sockets.
     */
    int getSocketCount();

    /**
     * Returns the socket of the given waypoint.
     */
    int getSocketFor(@NotNull IAscWaypoint inWaypoint);

}
