package com.talbero.inventory.business.units;

/** Stand-in for the host platform's positionable query manager: only what this module calls. */
public class PositionableQueryManager {
}
