/*
 * Adds operations that store and fetch suppliers by typed key to TypedMap. The static factories
 * return a BasicSupplierMap, built either over a new HashMap with initial capacity 16 or over a
 * map the caller provides.
 */
package com.talbero.control.timelines.typedkeys;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public interface SupplierMap extends TypedMap
{
  static SupplierMap create()
  {
    return create(new HashMap(16));
  }

  static SupplierMap create(Map inMap)
  {
    return new BasicSupplierMap(inMap);
  }

  <T> void putSupplier(TypedKey<T> inKey, Supplier<? extends T> inSupplier);
  <T> boolean putSupplierIfAbsent(TypedKey<T> inKey, Supplier<? extends T>
      inSupplier);
  <T> Supplier<T> getSupplier(TypedKey<T> inKey);
  Map<TypedKey<?>, Supplier<?>> asSupplierMap();
  void putAllSuppliers(SupplierMap inSupplierMap);
}
