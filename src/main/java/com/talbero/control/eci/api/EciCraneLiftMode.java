/*
 * Names the lift modes a crane can report, starting with UNKNOWN.
 */
package com.talbero.control.eci.api;

/**
 * Lift modes of a crane as the ECI reports them.
 */
public enum EciCraneLiftMode {
  UNKNOWN,
  SINGLE,
  TWIN,
  TANDEM,
  QUAD
}
