package com.talbero.yard.business.api;

/** Stand-in for the host platform's CranePositionOccupant: only what this module calls. */
public class CranePositionOccupant {
}
