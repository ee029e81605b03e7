package com.talbero.inventory.business.units;

/** Stand-in for the host platform's unit base: only what this module calls. */
public abstract class UnitBase extends UnitHbr {
}
