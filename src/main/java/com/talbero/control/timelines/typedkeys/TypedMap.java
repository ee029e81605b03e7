/*
 * A map keyed by TypedKeys that combines get, put, key listing and resource lookup. The static
 * create methods wrap a plain Map in BasicTypedMap, and isEmpty is derived from size.
 */
package com.talbero.control.timelines.typedkeys;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface TypedMap extends TypedKeyGetter, TypedKeyPutter, HasKeys, ResourceFinder {
  static TypedMap create() {
    return create(new HashMap(16));
  }

  static TypedMap create(Map inMap) {
    return new BasicTypedMap(inMap);
  }

  default boolean isEmpty() {
    return size() == 0;
  }

  @Override
  default <T> Optional<T> findResourceOptional(TypedKey<T> inKey) {
    // When getValue returns null, the result is an empty Optional.
    return Optional.ofNullable(getValue(inKey));
  }

  void putAllValues(TypedMap otherMap);

  void clear();

  boolean remove(TypedKey<?> inKey);


  /**
   * Return the set of keys currently in this map
   */
  @Override
  Set<TypedKey<?>> getKeys();

  /**
   * Return a map of the current values.
   */
  Map<TypedKey<?>, Object> asValueMap();

  int size();
}
