package com.talbero.yard.testharness;

import com.talbero.argo.testharness.BaseTestFixture;

/**
 * Stand-in for the host platform's test fixture of yard layouts: only what this module calls. Writing yard layouts to the
 * host's database is not part of this build, so the fixture takes no models.
 */
public class YardFixture extends BaseTestFixture {

    /** The only instance. */
    public static final YardFixture INSTANCE = new YardFixture();

    private YardFixture() {
    }
}
