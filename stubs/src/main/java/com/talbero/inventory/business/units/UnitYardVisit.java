package com.talbero.inventory.business.units;

/** Stand-in for the host platform's unit yard visit: only what this module calls. */
public class UnitYardVisit {
}
