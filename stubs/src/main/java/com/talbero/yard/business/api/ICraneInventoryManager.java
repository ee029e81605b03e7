package com.talbero.yard.business.api;

/** Stand-in for the host platform's ICraneInventoryManager: only what this module calls. */
public interface ICraneInventoryManager {
}
