package com.talbero.inventory.business.units;

/** Stand-in for the host platform's unit event extract manager: only what this module calls. */
public class UnitEventExtractManager {
}
