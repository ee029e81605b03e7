package com.talbero.yard.cache;

/** Stand-in for the host platform's IAllocationRangeCache: only what this module calls. */
public interface IAllocationRangeCache {
}
