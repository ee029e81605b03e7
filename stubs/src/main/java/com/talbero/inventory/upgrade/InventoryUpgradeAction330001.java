package com.talbero.inventory.upgrade;

/** Stand-in for the host platform's inventory upgrade action330001: only what this module calls. */
public class InventoryUpgradeAction330001 {
}
