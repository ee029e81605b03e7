package com.talbero.framework.util.typedkey;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Stand-in for the host platform's holder of a typed map: it is itself a typed map whose operations go to that map. */
public interface HasTypedMap extends TypedMap {
    /** @return the map of this holder */
    TypedMap getTypedMap();

    @Override
    default <T> T getValue(final TypedKey<T> inKey) {
        return getTypedMap().getValue(inKey);
    }

    @Override
    default boolean containsKey(final TypedKey<?> inKey) {
        return getTypedMap().containsKey(inKey);
    }

    @Override
    default <T> void putValue(final TypedKey<T> inKey, final T inValue) {
        getTypedMap().putValue(inKey, inValue);
    }

    @Override
    default <T> boolean putValueIfAbsent(final TypedKey<T> inKey, final T inValue) {
        return getTypedMap().putValueIfAbsent(inKey, inValue);
    }

    @Override
    default <T> Optional<T> findResourceOptional(final TypedKey<T> inKey) {
        return getTypedMap().findResourceOptional(inKey);
    }

    @Override
    default void putAllValues(final TypedMap inOtherMap) {
        getTypedMap().putAllValues(inOtherMap);
    }

    @Override
    default Set<TypedKey<?>> getKeys() {
        return getTypedMap().getKeys();
    }

    @Override
    default Map<TypedKey<?>, Object> asValueMap() {
        return getTypedMap().asValueMap();
    }

    @Override
    default int size() {
        return getTypedMap().size();
    }
}
