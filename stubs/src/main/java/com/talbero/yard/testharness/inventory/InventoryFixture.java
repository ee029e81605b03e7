package com.talbero.yard.testharness.inventory;

/** Stand-in for the host platform's InventoryFixture: only what this module calls. */
public class InventoryFixture {
}
