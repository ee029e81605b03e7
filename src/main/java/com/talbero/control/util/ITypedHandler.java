package com.talbero.control.util;

import org.jetbrains.annotations.Nullable;

/**
 * Handles an object of one type and answers with a result.
 *
 * @param <R> the type of the result
 * @param <T> the type of the object handled
 */
public interface ITypedHandler<R, T> {

  /**
   * Handles the object.
   *
   * @param inObject the object to handle, possibly null
   * @return the result of the handling
   */
  R handle(@Nullable T inObject);
}
