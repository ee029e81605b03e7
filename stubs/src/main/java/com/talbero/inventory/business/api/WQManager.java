package com.talbero.inventory.business.api;

/** Stand-in for the host platform's wqmanager: only what this module calls. */
public interface WQManager {
}
