package com.talbero.control.util;

import com.talbero.framework.util.BizFailure;

/**
 * A piece of work that can be invoked and answers with a result.
 *
 * @param <T> the type of the result
 */
public interface Invokable<T> {

  /**
   * Invokes the work.
   *
   * @return the result
   * @throws BizFailure when the work fails
   */
  T invoke() throws BizFailure;
}
