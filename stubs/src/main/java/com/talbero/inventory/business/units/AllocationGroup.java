package com.talbero.inventory.business.units;

/** Stand-in for the host platform's allocation group: only what this module calls. */
public class AllocationGroup {
}
