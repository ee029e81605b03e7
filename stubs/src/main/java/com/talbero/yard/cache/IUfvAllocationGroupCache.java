package com.talbero.yard.cache;

/** Stand-in for the host platform's IUfvAllocationGroupCache: only what this module calls. */
public interface IUfvAllocationGroupCache {
}
