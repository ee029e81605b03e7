package com.talbero.argo.testharness.toolkit;

import com.talbero.argo.testharness.BaseTestFixture;

/** Stand-in for the host platform's WorkflowFixture: only what this module calls. */
public class WorkflowFixture extends BaseTestFixture {

    /** The only instance. */
    public static final WorkflowFixture INSTANCE = new WorkflowFixture();

    private WorkflowFixture() {
    }
}
