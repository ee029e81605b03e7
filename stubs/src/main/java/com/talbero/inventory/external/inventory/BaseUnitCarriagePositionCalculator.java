package com.talbero.inventory.external.inventory;

/** Stand-in for the host platform's base unit carriage position calculator: only what this module calls. */
public class BaseUnitCarriagePositionCalculator {
}
