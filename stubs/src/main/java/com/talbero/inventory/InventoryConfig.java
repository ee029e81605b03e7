package com.talbero.inventory;

/** Stand-in for the host platform's inventory config: only what this module calls. */
public class InventoryConfig {
}
