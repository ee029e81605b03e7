package com.talbero.yard.testharness.decking;

import com.talbero.argo.testharness.BaseTestFixture;

/**
 * Stand-in for the host platform's test fixture of decking: only what this module calls. Writing decking to the
 * host's database is not part of this build, so the fixture takes no models.
 */
public class DeckingFixture extends BaseTestFixture {

    /** The only instance. */
    public static final DeckingFixture INSTANCE = new DeckingFixture();

    private DeckingFixture() {
    }
}
