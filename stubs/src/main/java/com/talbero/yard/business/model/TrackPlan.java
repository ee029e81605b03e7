package com.talbero.yard.business.model;

/** Stand-in for the host platform's TrackPlan: only what this module calls. */
public class TrackPlan {
}
