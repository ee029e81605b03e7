package com.talbero.framework.util.typedkey;

import java.util.Optional;

/** Stand-in for the host platform's lookup of values by typed key. */
public interface ResourceFinder {
    /** @return the value of the key; fails when there is none */
    default <T> T findResource(final TypedKey<T> inKey) {
        return findResourceOptional(inKey).orElseThrow(() -> new IllegalArgumentException("cannot locate value for " + inKey));
    }

    /** @return the value of the key, or the default */
    default <T> T findResource(final TypedKey<T> inKey, final T inDefault) {
        return findResourceOptional(inKey).orElse(inDefault);
    }

    /** @return the value of the key, if any */
    <T> Optional<T> findResourceOptional(TypedKey<T> inKey);

    /** @return whether the key has a value */
    boolean containsKey(TypedKey<?> inKey);
}
