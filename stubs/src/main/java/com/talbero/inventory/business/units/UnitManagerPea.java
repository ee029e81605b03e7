package com.talbero.inventory.business.units;

/** Stand-in for the host platform's unit manager pea: only what this module calls. */
public class UnitManagerPea {
}
