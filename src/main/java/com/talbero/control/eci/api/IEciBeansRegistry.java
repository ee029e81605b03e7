package com.talbero.control.eci.api;

import java.util.List;
import java.util.function.Consumer;

/**
 * A registry of the beans that support ECI message types.
 *
 * @param <T> the type of the beans
 */
public interface IEciBeansRegistry<T> {

  /**
   * Looks up the beans and registers them under the types they support.
   */
  void populateRegistry();

  /**
   * Hands each bean that supports one of the given types to the invoker.
   */
  void invokeBeans(List<String> inTypes, Consumer<T> inInvoker);
}
