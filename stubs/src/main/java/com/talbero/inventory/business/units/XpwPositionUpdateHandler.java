package com.talbero.inventory.business.units;

/** Stand-in for the host platform's xpw position update handler: only what this module calls. */
public class XpwPositionUpdateHandler {
}
