package com.talbero.inventory.business.units;

/** Stand-in for the host platform's allocation range: only what this module calls. */
public class AllocationRange {
}
