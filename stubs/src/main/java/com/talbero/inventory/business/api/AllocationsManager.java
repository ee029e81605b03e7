package com.talbero.inventory.business.api;

/** Stand-in for the host platform's allocations manager: only what this module calls. */
public interface AllocationsManager {
}
