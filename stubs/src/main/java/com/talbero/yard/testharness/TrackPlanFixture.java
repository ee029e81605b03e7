package com.talbero.yard.testharness;

import com.talbero.argo.testharness.BaseTestFixture;

/**
 * Stand-in for the host platform's test fixture of track plans: only what this module calls. Writing track plans to the
 * host's database is not part of this build, so the fixture takes no models.
 */
public class TrackPlanFixture extends BaseTestFixture {

    /** The only instance. */
    public static final TrackPlanFixture INSTANCE = new TrackPlanFixture();

    private TrackPlanFixture() {
    }
}
