package com.talbero.yard.business.api;

/** Stand-in for the host platform's ICraneInventoryProvider: only what this module calls. */
public interface ICraneInventoryProvider {
}
