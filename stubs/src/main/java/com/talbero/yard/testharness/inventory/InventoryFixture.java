package com.talbero.yard.testharness.inventory;

import com.talbero.argo.testharness.BaseTestFixture;

/**
 * Stand-in for the host platform's test fixture of inventory: only what this module calls. Writing inventory to the
 * host's database is not part of this build, so the fixture takes no models.
 */
public class InventoryFixture extends BaseTestFixture {

    /** The only instance. */
    public static final InventoryFixture INSTANCE = new InventoryFixture();

    private InventoryFixture() {
    }
}
