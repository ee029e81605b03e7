package com.talbero.yard.testharness;

/** Stand-in for the host platform's TrackPlanModel: only what this module calls. */
public class TrackPlanModel {
}
