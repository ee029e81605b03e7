package com.talbero.control.eci.api;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Processes an ECI message given as a map of its fields.
 */
public interface IEciMapProcessor<T> extends IMapProcessor<T, String, Object> {

  /**
   * @return the result of processing the message; what it is depends on the processor
   */
  @Override
  T processMap(@NotNull Map<String, Object> inEciMessageMap);
}
