package com.talbero.framework.util.typedkey;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Stand-in for the host platform's map of values by typed key: only what this module calls. */
public interface TypedMap extends TypedKeyGetter, TypedKeyPutter, ResourceFinder {
    /** @return a new, empty map */
    static TypedMap create() {
        return new BasicTypedMap(new HashMap<>(16));
    }

    /** @return a map backed by the given map */
    @SuppressWarnings("unchecked")
    static TypedMap create(final Map inMap) {
        return new BasicTypedMap(inMap);
    }

    @Override
    default <T> Optional<T> findResourceOptional(final TypedKey<T> inKey) {
        return Optional.ofNullable(getValue(inKey));
    }

    /** Copies all values of the other map into this one. */
    void putAllValues(TypedMap inOtherMap);

    /** @return the keys that have values */
    Set<TypedKey<?>> getKeys();

    /** @return the values by key */
    Map<TypedKey<?>, Object> asValueMap();

    /** @return the number of keys */
    int size();
}

/** The in-memory typed map. */
class BasicTypedMap implements TypedMap, Serializable {
    private final Map<TypedKey<?>, Object> _map;

    BasicTypedMap(final Map<TypedKey<?>, Object> inMap) {
        _map = inMap;
    }

    @Override
    public <T> T getValue(final TypedKey<T> inKey) {
        return inKey.getValueClass().cast(_map.get(inKey));
    }

    @Override
    public boolean containsKey(final TypedKey<?> inKey) {
        return _map.containsKey(inKey);
    }

    @Override
    public <T> void putValue(final TypedKey<T> inKey, final T inValue) {
        _map.put(inKey, inKey.getValueClass().cast(inValue));
    }

    @Override
    public <T> boolean putValueIfAbsent(final TypedKey<T> inKey, final T inValue) {
        if (_map.containsKey(inKey)) {
            return false;
        }
        putValue(inKey, inValue);
        return true;
    }

    @Override
    public void putAllValues(final TypedMap inOtherMap) {
        _map.putAll(inOtherMap.asValueMap());
    }

    @Override
    public Set<TypedKey<?>> getKeys() {
        return Collections.unmodifiableSet(_map.keySet());
    }

    @Override
    public Map<TypedKey<?>, Object> asValueMap() {
        return Collections.unmodifiableMap(_map);
    }

    @Override
    public int size() {
        return _map.size();
    }

    @Override
    public String toString() {
        return _map.toString();
    }
}
