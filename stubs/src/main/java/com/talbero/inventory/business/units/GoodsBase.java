package com.talbero.inventory.business.units;

/** Stand-in for the host platform's goods base: only what this module calls. */
public class GoodsBase {
}
