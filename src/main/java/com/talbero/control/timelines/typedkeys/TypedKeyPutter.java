package com.talbero.control.timelines.typedkeys;

/**
 * An object that supports putting values by key.
 */
public interface TypedKeyPutter
{
  /**
   * Puts value to context under aspect.
   * It behaves like set operation, so previous value would be overridden.
   *
   * @param inKeyDescriptor key descriptor
   * @param inValue         value under that aspect
   * @param <T>             aspect type
   */
  <T> void putValue(TypedKey<T> inKeyDescriptor, T inValue);

  /**
   * Puts value to context under aspect if the aspect is not present yet.
   * It behaves like putIfAbsent operation as defined in {@link java.util.concurrent.ConcurrentMap} interface.
   *
   * @param inKeyDescriptor key descriptor
   * @param inValue         value to put
   * @param <T>             key type
   * @return true if the value was persisted
   */
  <T> boolean putValueIfAbsent(TypedKey<T> inKeyDescriptor, T inValue);
}
