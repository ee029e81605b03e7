package com.talbero.argo.testharness.config;

import com.talbero.argo.testharness.BaseTestFixture;

/** Stand-in for the host platform's ConfigFixture: only what this module calls. */
public class ConfigFixture extends BaseTestFixture {

    /** The only instance. */
    public static final ConfigFixture INSTANCE = new ConfigFixture();

    private ConfigFixture() {
    }
}
