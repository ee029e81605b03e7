package com.talbero.control.timelines.typedkeys;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A class that implements {@link SupplierMap} via a map specified in the constructor. Implements {@link Serializable} if the map
 * passed to the constructor does. Normally the map is a {@link HashMap} and {@link Serializable} if all the objects stored in it are.
 */
public class BasicSupplierMap implements SupplierMap, Serializable {

  /**
   * The backing map holding a supplier for each key.
   */
  private final Map<TypedKey<?>, Supplier<?>>   _map;
  /**
   * A type-checked, filtered view of {@link #_map} returned by {@link #asSupplierMap()}. It is created lazily and not serialized.
   */
  private transient Map<TypedKey<?>, Supplier<?>> _extMap;

  /**
   * Create a map backed by the default {@link HashMap} implementation.
   */
  public BasicSupplierMap() {
    this(new HashMap<>(16));
  }

  /**
   * Construct a map backed by {@code inMap} (i.e., mutating this map mutates {@code inMap}, and vice versa).
   * @param inMap the map to wrap.
   */
  public BasicSupplierMap( Map<TypedKey<?>, Supplier<?>> inMap ) {
    _map = inMap;
  }

  @Override
  public void clear() {
    _map.clear();
  }

  @Override
  public boolean remove( TypedKey<?> inKey ) {
    Objects.requireNonNull(inKey);
    return _map.remove(inKey) != null;
  }

  @Override
  public Set<TypedKey<?>> getKeys() {
    return _map.keySet();
  }

  @Override
  public Map<TypedKey<?>, Object> asValueMap() {
    // The view calls each supplier's get() on every read, so values are not cached and reflect the
    // supplier at the time of access.
    return Maps.transformValues(_map, v -> ((Supplier<?>) v).get());
  }

  @Override
  public boolean containsKey( TypedKey<?> inKey ) {
    Objects.requireNonNull(inKey);
    return _map.containsKey(inKey);
  }

  @Override
  public <T> boolean putValueIfAbsent( TypedKey<T> inKey, T inValue ) {
    if (!containsKey(inKey)) {
      putValue(inKey, inValue);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int size() {
    return _map.size();
  }

  @Override
  public void putAllSuppliers( SupplierMap inOther ) {
    Objects.requireNonNull(inOther);
    // Goes through this map's checked, filtered view, so copied entries get the same null and
    // class checks as a direct put; suppliers are copied, not their values.
    asSupplierMap().putAll(inOther.asSupplierMap());
  }

  @Override
  public void putAllValues( TypedMap inOther ) {
    Objects.requireNonNull(inOther);
    for (Map.Entry<TypedKey<?>, Object> e : inOther.asValueMap().entrySet()) {
      // Reads each value of inOther now and stores it as a fixed-instance supplier, so later
      // changes behind inOther's suppliers are not seen here.
      putSupplier((TypedKey<Object>) e.getKey(), Suppliers.ofInstance(e.getValue()));
    }
  }

  /**
   * Filters {@code inMap} so its contents are valid.
   * @param inEntry the entry to check.
   * @return whether the key and the value are not {@code null}.
   */
  static boolean isValidEntry( Map.Entry<TypedKey<?>, Supplier<?>> inEntry ) {
    return inEntry.getKey() != null && inEntry.getValue() != null;
  }

  @Override
  public <T> void putSupplier( TypedKey<T> inKey, Supplier<? extends T> inSupplier ) {
    Objects.requireNonNull(inKey);
    Objects.requireNonNull(inSupplier);
    _map.put(inKey, inSupplier);
  }

  @Override
  public <T> boolean putSupplierIfAbsent( TypedKey<T> inKey, Supplier<? extends T> inSupplier ) {
    Objects.requireNonNull(inKey);
    Objects.requireNonNull(inSupplier);
    @SuppressWarnings( "unchecked" )
    Supplier<? extends T> prevValue = (Supplier<? extends T>) _map.putIfAbsent(inKey, inSupplier);
    return prevValue == null;
  }

  @Override
  public <T> Supplier<T> getSupplier( TypedKey<T> inKey ) {
    Objects.requireNonNull(inKey);
    @SuppressWarnings( "unchecked" )
    Supplier<T> s = (Supplier<T>) _map.get(inKey);
    return s;
  }

  @Override
  public Map<TypedKey<?>, Supplier<?>> asSupplierMap() {
    // Built once and cached; being transient, it is null again after deserialization and is
    // rebuilt here.
    if (_extMap == null) {
      // The filter wraps the checked map, so its predicate runs first: a null key or value fails
      // with IllegalArgumentException, while non-null entries of the wrong class reach the checked
      // map and fail with ClassCastException.
      Map<TypedKey<?>, Supplier<?>> checkedMap = Collections.checkedMap(_map, (Class) TypedKey.class, (Class) Supplier.class);
      _extMap = Maps.filterEntries(checkedMap, BasicSupplierMap::isValidEntry);
    }
    return _extMap;
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public <T> T getValue( TypedKey<T> inKey ) {
    Objects.requireNonNull(inKey);
    Supplier<?> s = _map.get(inKey);
    // The supplier's result goes through castValue, so a supplier of the wrong type stored under a
    // raw key fails on read, not on put.
    return (s == null) ? null : inKey.castValue(s.get());
  }

  @Override
  public <T> void putValue( TypedKey<T> inKey, T inValue ) {
    Objects.requireNonNull(inKey);
    // A null value is stored as a supplier of null, so containsKey is true for it.
    _map.put(inKey, Suppliers.ofInstance(inKey.castValue(inValue)));
  }

}
