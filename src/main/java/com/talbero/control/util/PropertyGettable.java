package com.talbero.control.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A source of named property values.
 *
 * @param <T> the type of the property values
 */
public interface PropertyGettable<T> {

  /**
   * Returns the value of the named property.
   *
   * @param inPropertyName the name of the property
   * @return the property value, or <code>null</code> when there is none
   */
  @Nullable
  T getProperty(@NotNull String inPropertyName);
}
