package com.talbero.yard.business.model;

/** Stand-in for the host platform's RailTrack: only what this module calls. */
public class RailTrack {
}
