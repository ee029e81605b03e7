package com.talbero.control.eci.api;

/**
 * Converts an N4 position into the position string of an equipment control system.
 */
public interface IN4PositionAdapter {

  /**
   * @return whether the N4 position has no equipment control counterpart
   */
  boolean isUnsupportedPosition();

  /**
   * @return the position string of the equipment control system
   */
  String getPosition();
}
