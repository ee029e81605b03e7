package com.talbero.yard.testharness;

/**
 * Stand-in for the host platform's factory of test track plans: only what this module calls. The host's named
 * track plans are not part of this build, so asking for one fails.
 */
public final class TrackPlanModelFactory {

    private TrackPlanModelFactory() {
    }

    /** @return the host's track plan "trackPlanWithFourTracks": not part of this build */
    public static TrackPlanModel trackPlanWithFourTracks() {
        throw new UnsupportedOperationException("The host's test track plan trackPlanWithFourTracks is not part of this build");
    }
}
