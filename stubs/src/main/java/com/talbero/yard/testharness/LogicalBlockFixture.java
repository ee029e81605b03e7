package com.talbero.yard.testharness;

import com.talbero.argo.testharness.BaseTestFixture;

/**
 * Stand-in for the host platform's test fixture of logical blocks: only what this module calls. Writing logical blocks to the
 * host's database is not part of this build, so the fixture takes no models.
 */
public class LogicalBlockFixture extends BaseTestFixture {

    /** The only instance. */
    public static final LogicalBlockFixture INSTANCE = new LogicalBlockFixture();

    private LogicalBlockFixture() {
    }
}
