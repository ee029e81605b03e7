package com.talbero.control.eci.api;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Processes a map.
 *
 * @param <R> the result of processing
 * @param <K> the key type of the map
 * @param <V> the value type of the map
 */
public interface IMapProcessor<R, K, V> {

  /**
   * @return the result of processing the given map
   */
  R processMap(@NotNull Map<K, V> inMap);
}
