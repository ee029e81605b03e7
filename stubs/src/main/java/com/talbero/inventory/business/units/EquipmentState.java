package com.talbero.inventory.business.units;

/** Stand-in for the host platform's equipment state: only what this module calls. */
public class EquipmentState {
}
