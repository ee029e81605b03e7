package com.talbero.inventory.business.api;

/** Stand-in for the host platform's unit finder: only what this module calls. */
public interface UnitFinder {
}
