package com.talbero.control.util;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether an object meets some selection criteria.
 *
 * @param <T> the type of the objects matched
 */
public interface IMatcher<T> {

  /**
   * Returns whether the object matches.
   *
   * @param inObjectToMatch the object to test, possibly null
   * @return <code>true</code> if the object matches
   */
  boolean isMatch(@Nullable T inObjectToMatch);
}
