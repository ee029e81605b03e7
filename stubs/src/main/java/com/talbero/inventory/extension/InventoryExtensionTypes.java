package com.talbero.inventory.extension;

/** Stand-in for the host platform's inventory extension types: only what this module calls. */
public class InventoryExtensionTypes {
}
