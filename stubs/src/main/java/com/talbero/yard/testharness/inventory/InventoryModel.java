package com.talbero.yard.testharness.inventory;

/** Stand-in for the host platform's InventoryModel: only what this module calls. */
public class InventoryModel {
}
