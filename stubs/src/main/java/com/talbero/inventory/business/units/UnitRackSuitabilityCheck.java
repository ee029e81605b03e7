package com.talbero.inventory.business.units;

/** Stand-in for the host platform's unit rack suitability check: only what this module calls. */
public class UnitRackSuitabilityCheck {
}
