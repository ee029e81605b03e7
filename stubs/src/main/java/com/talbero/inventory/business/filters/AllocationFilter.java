package com.talbero.inventory.business.filters;

/** Stand-in for the host platform's allocation filter: only what this module calls. */
public class AllocationFilter {
}
