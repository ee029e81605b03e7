package com.talbero.inventory.business.api;

/** Stand-in for the host platform's inventory compound field: only what this module calls. */
public class InventoryCompoundField {
}
