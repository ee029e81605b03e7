package com.talbero.inventory.web;

/** Stand-in for the host platform's inventory gui metafield: only what this module calls. */
public class InventoryGuiMetafield {
}
