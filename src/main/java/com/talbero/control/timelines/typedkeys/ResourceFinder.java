/*
 * Looks values up by typed key. Implementers supply findResourceOptional and containsKey. Both
 * findResource defaults build on the optional lookup: one throws IllegalArgumentException when the
 * result is empty, the other returns the caller's default.
 */
package com.talbero.control.timelines.typedkeys;

import java.util.Optional;

public interface ResourceFinder {
  default <T> T findResource(TypedKey<T> inKey) {
    return findResourceOptional(inKey).orElseThrow(
        () -> new IllegalArgumentException(
            "cannot locate value for " + inKey));
  }

  default <T> T findResource(TypedKey<T> inKey, T inDefault) {
    return findResourceOptional(inKey).orElse(inDefault);
  }

  <T> Optional<T> findResourceOptional(TypedKey<T> inKey);

  boolean containsKey(TypedKey<?> inKey);
}
