package com.talbero.control.eci.api;

import com.talbero.argo.business.model.LocPosition;

import org.jetbrains.annotations.NotNull;

/**
 * What an N4-to-ECI position adapter asks of the field transformer it works for.
 */
public interface IN4EciPositionAdapterDelegate {

  /**
   * @return the position type prefix of the transfer zone of the given N4 position
   */
  String getTransferZonePositionPrefix(@NotNull LocPosition inLocPosition);
}
