package com.talbero.cache;

/** Stand-in for the host platform's named cache: only what this module calls. */
public interface ICache<K, V> {
    /** @return the value of the key, or null */
    V get(K inKey);

    /** Sets the value of the key. */
    void put(K inKey, V inValue);

    /** @return whether the key has a value */
    boolean containsKey(K inKey);

    /** Removes every entry. */
    void removeAll();

    /** @return the store behind the cache as the given type; fails when it is not of that type */
    <T> T unwrap(Class<T> inClass);
}
