package com.talbero.control.portal.optimization.asc.snapshot.waypoint;

import com.talbero.argo.business.atoms.WiMoveKindEnum;

/**
 * A waypoint where units are handed over between the crane and horizontal transport.
 */
public interface IAscTransferWaypoint extends IAscWaypoint {

    /**
     * Returns true if this is an asynchronous transfer point.
     */
    boolean isAsyncTransferPoint();

    /**
     * Returns the stack status.
     */
    String getStackStatus();

    /**
     * Sets the stack status.
     */
    void setStackStatus(String inStatus);

    /**
     * Returns true if moves of the given kind may use this waypoint.
     */
    boolean isMoveKindAllowed(WiMoveKindEnum inMoveKind);

    /**
     * Adds a kind of move that may use this waypoint.
     */
    void addMoveKindAllowed(WiMoveKindEnum inMoveKind);
}
