package com.talbero.inventory.business.api;

/** Stand-in for the host platform's inventory services utils: only what this module calls. */
public class InventoryServicesUtils {
}
