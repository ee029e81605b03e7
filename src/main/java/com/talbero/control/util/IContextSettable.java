package com.talbero.control.util;

import org.jetbrains.annotations.Nullable;

/**
 * An object that takes a context before it does its work.
 *
 * @param <T> the type of the context
 */
public interface IContextSettable<T> {

  /**
   * Sets the context.
   *
   * @param inContext the context, possibly null
   */
  void setContext(@Nullable T inContext);
}
