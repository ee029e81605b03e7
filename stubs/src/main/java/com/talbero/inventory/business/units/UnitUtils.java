package com.talbero.inventory.business.units;

/** Stand-in for the host platform's unit utils: only what this module calls. */
public class UnitUtils {
}
