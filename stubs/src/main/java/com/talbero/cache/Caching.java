package com.talbero.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's entry to its caches: named caches kept in this process's memory. */
public final class Caching {
    private static final ICacheManager MANAGER = new InMemoryCacheManager();

    private Caching() {
    }

    /** @return the cache manager */
    public static ICacheManager getCacheManager() {
        return MANAGER;
    }

    /** Cache manager whose caches are maps in memory; replicated caches are held like the others. */
    private static final class InMemoryCacheManager implements ICacheManager {
        private final Map<String, ICache<?, ?>> _caches = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <K, V> ICache<K, V> getCache(final String inName) {
            return (ICache<K, V>) _caches.computeIfAbsent(inName, n -> new MapCache<>());
        }

        @Override
        public <K, V> ICache<K, V> getReplicatedCache(final String inName) {
            return getCache(inName);
        }
    }

    /** A cache backed by a concurrent map (no null keys or values). */
    private static final class MapCache<K, V> implements ICache<K, V> {
        private final Map<K, V> _map = new ConcurrentHashMap<>();

        @Override
        public V get(final K inKey) {
            return _map.get(inKey);
        }

        @Override
        public void put(final K inKey, final V inValue) {
            _map.put(inKey, inValue);
        }

        @Override
        public boolean containsKey(final K inKey) {
            return _map.containsKey(inKey);
        }

        @Override
        public void removeAll() {
            _map.clear();
        }

        @Override
        public <T> T unwrap(final Class<T> inClass) {
            if (inClass.isInstance(_map)) {
                return inClass.cast(_map);
            }
            throw new IllegalArgumentException("cache is not backed by a " + inClass.getName());
        }

        @Override
        public String toString() {
            return "Cache" + _map;
        }
    }
}
