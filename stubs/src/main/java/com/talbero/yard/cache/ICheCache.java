package com.talbero.yard.cache;

/** Stand-in for the host platform's ICheCache: only what this module calls. */
public interface ICheCache {
}
