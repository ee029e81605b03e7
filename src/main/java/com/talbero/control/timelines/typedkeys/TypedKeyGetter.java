package com.talbero.control.timelines.typedkeys;

/**
 * An object that supports getting values by key. This is similar to {@code java.util.Map}, which
 * provides {@code get} methods, but with the
 * descriptor type instead of an
 * {@link Object}: {@code value = getValue(TypedKey<T>)} instead of
 * {@code value = (T) get(Object)} where {@code T} refers to the same object in both cases.
 */
public interface TypedKeyGetter
{
  /**
   * Return the value of the specified key.
   * Implementations may not implement null-valued keys consistently, but identically to
   * {@link java.util.Map#get(Object)}. Always check the return value of this method when it could be null.
   *
   * @param inKeyDescriptor key
   * @param <T>             type of this key
   * @return value stored under the key
   */
  <T> T getValue(TypedKey<T> inKeyDescriptor);

  /**
   * Checks whether or not a value is stored under the supplied key.
   * This is guaranteed to be consistent with {@link #getValue(com.talbero.control.timelines.typedkeys.TypedKey)}:
   * <code><pre>
   * TypedKey&lt;T&gt; k = ...;
   * T value = getter.getValue(k);
   * if (value == null) {
   *   assert(!getter.containsKey(k));
   * } else {
   *   assert(getter.containsKey(k));
   * }
   * </pre></code>
   *
   * @param inKeyDescriptor key
   * @return true if the key is present
   */
  boolean containsKey(TypedKey<?> inKeyDescriptor);
}
