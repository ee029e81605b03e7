package com.talbero.control.eci.api;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Routes a map based message according to its message type.
 */
public interface IMapRouter<T> {

  /**
   * May return null, so callers must handle a route that produces no result.
   */
  @Nullable
  Object routeMap(@NotNull final T inMessageType, @NotNull final Map<String, Object> inMessageMap);
}
