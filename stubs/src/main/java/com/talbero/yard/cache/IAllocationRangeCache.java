package com.talbero.yard.cache;

/** Stand-in for the host platform's yard cache of allocation ranges: this module only passes it on. */
public interface IAllocationRangeCache {
}
