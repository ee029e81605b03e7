package com.talbero.cache;

/** Stand-in for the host platform's cache manager: only what this module calls. */
public interface ICacheManager {
    /** @return the cache of the given name, created when it does not exist */
    <K, V> ICache<K, V> getCache(String inName);

    /** @return the replicated cache of the given name, created when it does not exist */
    <K, V> ICache<K, V> getReplicatedCache(String inName);
}
