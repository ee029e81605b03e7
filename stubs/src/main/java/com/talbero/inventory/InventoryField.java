package com.talbero.inventory;

/** Stand-in for the host platform's inventory field: only what this module calls. */
public class InventoryField {
}
