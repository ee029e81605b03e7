package com.talbero.yard.business.api;

/** Stand-in for the host platform's ICranePositionOccupant: only what this module calls. */
public interface ICranePositionOccupant {
}
