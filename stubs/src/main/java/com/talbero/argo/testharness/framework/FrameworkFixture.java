package com.talbero.argo.testharness.framework;

import com.talbero.argo.testharness.BaseTestFixture;

/** Stand-in for the host platform's FrameworkFixture: only what this module calls. */
public class FrameworkFixture extends BaseTestFixture {

    /** The only instance. */
    public static final FrameworkFixture INSTANCE = new FrameworkFixture();

    private FrameworkFixture() {
    }
}
