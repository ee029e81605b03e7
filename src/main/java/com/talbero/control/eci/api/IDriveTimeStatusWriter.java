package com.talbero.control.eci.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the drive time status between two transfer points.
 */
public interface IDriveTimeStatusWriter {

  /**
   * Writes the drive time data from one transfer point to another.
   */
  void putDriveTimeStatusEntry(@NotNull String inFromTpId, @NotNull String inToTpId, @Nullable Object inData);
}
