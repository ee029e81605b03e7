package com.talbero.control.eci.api;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Processes a batch of maps: it is told where the batch starts and ends.
 *
 * @param <R> the result of processing one map
 * @param <K> the key type of the maps
 * @param <V> the value type of the maps
 */
public interface IMapBatchProcessor<R, K, V> extends IMapProcessor<R, K, V> {

  /**
   * Called before the first map of a batch.
   */
  void startBatch(@NotNull Map<K, V> inMap);

  /**
   * Called after the last map of a batch.
   */
  void endBatch(@NotNull Map<K, V> inMap);
}
