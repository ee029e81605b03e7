package com.talbero.inventory;

/** Stand-in for the host platform's inventory biz metafield: only what this module calls. */
public class InventoryBizMetafield {
}
