package com.talbero.yard.business.model;

/** Stand-in for the host platform's CraneSlotOccupantHbr: only what this module calls. */
public class CraneSlotOccupantHbr {
}
