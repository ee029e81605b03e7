package com.talbero.control.portal.optimization.agv.snapshot.move;

/**
 * The command a control action gives a worker; one constant per registered value of the ACTION
 * category of {@link ControlActionTypeCategory}, named in upper case.
 */
public enum ControlCommandType {
    /** Dispatch the worker to a move. */
    DISPATCH,
    /** Send the worker to park. */
    PARK,
    /** Defer the worker. */
    DEFER,
    /** Keep the worker on what it is doing. */
    KEEP,
    /** Cancel the worker's current move. */
    CANCEL
}
