package com.talbero.inventory.business.moves;

/** Stand-in for the host platform's iec handler: only what this module calls. */
public interface IEcHandler {
}
