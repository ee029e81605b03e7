package com.talbero.argo.testharness.toolkit;

import com.talbero.argo.testharness.BaseTestFixture;

/** Stand-in for the host platform's OptimizationFixture: only what this module calls. */
public class OptimizationFixture extends BaseTestFixture {

    /** The only instance. */
    public static final OptimizationFixture INSTANCE = new OptimizationFixture();

    private OptimizationFixture() {
    }
}
