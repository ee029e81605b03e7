package com.talbero.argo.testharness;

/** Stand-in for the host platform's base test mixin: only what this module calls. */
public interface N4TestMixin extends HasHarness {

    /**
     * @return a session builder at the harness's yard
     */
    default TestSession session() {
        return harness().session();
    }
}
