package com.talbero.yard.testharness;

import com.talbero.argo.testharness.BaseTestFixture;

/**
 * Stand-in for the host platform's test fixture of special blocks: only what this module calls. Writing special blocks to the
 * host's database is not part of this build, so the fixture takes no models.
 */
public class SpecialBlockFixture extends BaseTestFixture {

    /** The only instance. */
    public static final SpecialBlockFixture INSTANCE = new SpecialBlockFixture();

    private SpecialBlockFixture() {
    }
}
