package com.talbero.control.util;

import org.jetbrains.annotations.Nullable;

/**
 * An ordered pair of values; either may be null.
 *
 * @param <T1> the type of the first value
 * @param <T2> the type of the second value
 */
public interface IOrderedPair<T1, T2> {

  /**
   * @return the first value, possibly null
   */
  @Nullable
  T1 getFirstValue();

  /**
   * @return the second value, possibly null
   */
  @Nullable
  T2 getSecondValue();
}
