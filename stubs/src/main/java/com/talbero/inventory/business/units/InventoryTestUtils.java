package com.talbero.inventory.business.units;

/** Stand-in for the host platform's inventory test utils: only what this module calls. */
public class InventoryTestUtils {
}
