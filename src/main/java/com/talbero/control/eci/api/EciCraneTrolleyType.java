package com.talbero.control.eci.api;

/**
 * Crane trolley types supported by the ECI implementation.
 */
public enum EciCraneTrolleyType {
  /**
   * Neither MAIN nor PORTAL; declared first, so its ordinal is zero.
   */
  UNKNOWN,
  MAIN,
  PORTAL
}
