package com.talbero.inventory.business.filters;

/** Stand-in for the host platform's allocation filter item: only what this module calls. */
public class AllocationFilterItem {
}
