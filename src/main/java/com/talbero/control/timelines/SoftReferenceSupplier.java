/*
 * Lazily supplies a value from a backing supplier and caches it behind a soft reference. The
 * backing supplier is called again whenever the reference is empty, either at first or after the
 * garbage collector clears it.
 */
package com.talbero.control.timelines;

import java.lang.ref.SoftReference;
import java.util.function.Supplier;

public class SoftReferenceSupplier<T> implements Supplier<T> {

  public SoftReferenceSupplier(Supplier<T> inBacking) {
    _backing = inBacking;
    _ref = new SoftReference<>(null);
  }

  @Override
  public T get() {
    T t = _ref.get();
    if (t == null) {
      t = _backing.get();
      _ref = new SoftReference<>(t);
    }
    return t;
  }

  private SoftReference<T> _ref;
  private final Supplier<T> _backing;
}
