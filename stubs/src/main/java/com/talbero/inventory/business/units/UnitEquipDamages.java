package com.talbero.inventory.business.units;

/** Stand-in for the host platform's unit equip damages: only what this module calls. */
public class UnitEquipDamages {
}
