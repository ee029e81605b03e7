/*
 * Stores values directly in a backing map, casting each one through its key on every put and get.
 * asValueMap gives a lazily built, filtered view of that map, and putAllValues writes through this
 * view so that incoming entries pass the same validity filter.
 */
package com.talbero.control.timelines.typedkeys;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A basic implementation of the {@link TypedMap} interface that is {@link Serializable} only if the map used and the
 * contents of the map are {@link Serializable}.
 */
public class BasicTypedMap implements TypedMap, Serializable {

  private final Map<TypedKey<?>, Object>   _map;
  /**
   * The view over _map is built once on first use and is transient, so it is rebuilt after
   * deserialization.
   */
  private transient Map<TypedKey<?>, Object> _extMap;

  protected BasicTypedMap() {
    this(new HashMap<TypedKey<?>, Object>(16));
  }

  protected BasicTypedMap( Map<TypedKey<?>, Object> inMap ) {
    _map = inMap;
  }

  @Override
  public void clear() {
    _map.clear();
  }

  @Override
  public boolean remove( TypedKey<?> inKey ) {
    Objects.requireNonNull(inKey);
    // The result is true only when the removed value was non-null, because the map returns null
    // for both an absent key and a stored null.
    return _map.remove(inKey) != null;
  }

  @Override
  public <T> T getValue( TypedKey<T> inKey ) {
    Objects.requireNonNull(inKey);
    return inKey.castValue(_map.get(inKey));
  }

  @Override
  public boolean containsKey( TypedKey<?> inKey ) {
    Objects.requireNonNull(inKey);
    return _map.containsKey(inKey);
  }

  @Override
  public <T> void putValue( TypedKey<T> inKey, T inValue ) {
    Objects.requireNonNull(inKey);
    _map.put(inKey, inKey.castValue(inValue));
  }

  @Override
  public <T> boolean putValueIfAbsent( TypedKey<T> inKey, T inValue ) {
    Objects.requireNonNull(inKey);
    // castValue runs before the presence check, so a wrongly typed value throws even when the key
    // is already present.
    return _map.putIfAbsent(inKey, inKey.castValue(inValue)) == null;
  }

  @Override
  public Set<TypedKey<?>> getKeys() {
    return _map.keySet();
  }

  @Override
  public Map<TypedKey<?>, Object> asValueMap() {
    if (_extMap == null) {
      // Entries that fail isValidEntry are hidden from reads through the view, and Guava's
      // filtered map rejects puts that fail it with IllegalArgumentException.
      _extMap = Maps.filterEntries(_map, BasicTypedMap::isValidEntry);
    }
    return _extMap;
  }

  static boolean isValidEntry( Map.Entry<TypedKey<?>, Object> inEntry ) {
    return inEntry.getKey() instanceof TypedKey && inEntry.getKey().isValidValue(inEntry.getValue());
  }

  @Override
  public int size() {
    return _map.size();
  }

  @Override
  public void putAllValues( TypedMap inOther ) {
    Objects.requireNonNull(inOther);
    // Copying through this map's own view applies isValidEntry to each incoming entry before it
    // reaches _map.
    asValueMap().putAll(inOther.asValueMap());
  }
}
