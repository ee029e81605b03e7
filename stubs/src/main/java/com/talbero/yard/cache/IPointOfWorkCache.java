package com.talbero.yard.cache;

/** Stand-in for the host platform's IPointOfWorkCache: only what this module calls. */
public interface IPointOfWorkCache {
}
