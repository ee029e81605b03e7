package com.talbero.yard.cache;

/** Stand-in for the host platform's AbstractYardObjectCache: only what this module calls. */
public abstract class AbstractYardObjectCache {
}
