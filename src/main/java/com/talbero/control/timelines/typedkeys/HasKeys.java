/*
 * Declares a single method that exposes an object's typed keys for iteration.
 */
package com.talbero.control.timelines.typedkeys;

public interface HasKeys {
  Iterable<TypedKey<?>> getKeys();
}
