package com.talbero.yard.business.model;

/** Stand-in for the host platform's TrackSpot: only what this module calls. */
public class TrackSpot {
}
