package com.talbero.inventory.business.api;

/** Stand-in for the host platform's inventory cargo utils: only what this module calls. */
public class InventoryCargoUtils {
}
