package com.talbero.inventory.business.units;

/** Stand-in for the host platform's unit equipment: only what this module calls. */
public class UnitEquipment {
}
