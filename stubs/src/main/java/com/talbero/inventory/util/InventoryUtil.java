package com.talbero.inventory.util;

/** Stand-in for the host platform's inventory util: only what this module calls. */
public class InventoryUtil {
}
