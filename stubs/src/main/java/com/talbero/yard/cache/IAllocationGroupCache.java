package com.talbero.yard.cache;

/** Stand-in for the host platform's IAllocationGroupCache: only what this module calls. */
public interface IAllocationGroupCache {
}
