package com.talbero.yard.business.model;

/** Stand-in for the host platform's CraneTrack: only what this module calls. */
public class CraneTrack {
}
