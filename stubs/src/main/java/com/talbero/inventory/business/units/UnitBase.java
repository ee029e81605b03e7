package com.talbero.inventory.business.units;

/** Stand-in for the host platform's unit base class: the persisted unit fields. */
public abstract class UnitBase extends UnitHbr {
}
