package com.talbero.yard.testharness.che;

import com.talbero.argo.testharness.BaseTestFixture;

/**
 * Stand-in for the host platform's test fixture of CHEs: only what this module calls. Writing CHEs to the
 * host's database is not part of this build, so the fixture takes no models.
 */
public class CheFixture extends BaseTestFixture {

    /** The only instance. */
    public static final CheFixture INSTANCE = new CheFixture();

    private CheFixture() {
    }
}
