package com.talbero.yard.portal.cache;

/** Stand-in for the host platform's IYardCacheProvider: only what this module calls. */
public interface IYardCacheProvider {
}
