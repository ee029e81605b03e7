package com.talbero.yard.business.model;

/** Stand-in for the host platform's CraneSlotOccupant: only what this module calls. */
public class CraneSlotOccupant {
}
