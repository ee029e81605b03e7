package com.talbero.inventory.business.units;

/** Stand-in for the host platform's unit load discharge: only what this module calls. */
public class UnitLoadDischarge {
}
