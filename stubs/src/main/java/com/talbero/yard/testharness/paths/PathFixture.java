package com.talbero.yard.testharness.paths;

import com.talbero.argo.testharness.BaseTestFixture;

/**
 * Stand-in for the host platform's test fixture of paths: only what this module calls. Writing paths to the
 * host's database is not part of this build, so the fixture takes no models.
 */
public class PathFixture extends BaseTestFixture {

    /** The only instance. */
    public static final PathFixture INSTANCE = new PathFixture();

    private PathFixture() {
    }
}
