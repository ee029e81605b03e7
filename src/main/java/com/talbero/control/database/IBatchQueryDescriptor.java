package com.talbero.control.database;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class used to describe queries to  be run in batch.
 *
 */
public interface IBatchQueryDescriptor {
  /**
   * @return The non-null query body.
   */
  @NotNull public abstract String getBodyQuery();

  /**
   * @return The nullable query header.
   */
  @Nullable public abstract String getHeaderQuery();
}
