package com.talbero.yard.testharness;

/** Stand-in for the host platform's TrackPlanModelFactory: only what this module calls. */
public class TrackPlanModelFactory {
}
