package com.talbero.yard.cache;

/** Stand-in for the host platform's yard cache of allocation groups of unit visits: this module only passes it on. */
public interface IUfvAllocationGroupCache {
}
