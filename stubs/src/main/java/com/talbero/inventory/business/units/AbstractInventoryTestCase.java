package com.talbero.inventory.business.units;

/** Stand-in for the host platform's abstract inventory test case: only what this module calls. */
public class AbstractInventoryTestCase {
}
