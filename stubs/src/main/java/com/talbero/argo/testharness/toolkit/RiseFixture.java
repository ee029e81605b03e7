package com.talbero.argo.testharness.toolkit;

import com.talbero.argo.testharness.BaseTestFixture;

/** Stand-in for the host platform's RiseFixture: only what this module calls. */
public class RiseFixture extends BaseTestFixture {

    /** The only instance. */
    public static final RiseFixture INSTANCE = new RiseFixture();

    private RiseFixture() {
    }
}
