package com.talbero.inventory;

/** Stand-in for the host platform's inventory property keys: only what this module calls. */
public class InventoryPropertyKeys {
}
