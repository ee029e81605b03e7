package com.talbero.inventory.business.units;

/** Stand-in for the host platform's sparcs inventory utils: only what this module calls. */
public class SparcsInventoryUtils {
}
