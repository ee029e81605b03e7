package com.talbero.argo.testharness;

/** Stand-in for the host platform's holder of a test harness: only what this module calls. */
public interface HasHarness {

    /**
     * @return the test harness
     */
    TestHarness harness();
}
