package com.talbero.yard.testharness;

/** Stand-in for the host platform's TrackPlanFixture: only what this module calls. */
public class TrackPlanFixture {
}
