/*
 * An unchecked exception, so a test method can throw it without declaring it. It carries a message
 * naming what is not configured, and optionally the failure that revealed it.
 */
package com.talbero.control.util;

/**
 * Signals that the application configuration does not support a test, or is not ready for it yet. It is unchecked:
 * the tests that set up through the ECI test helpers declare only the helpers' violations.
 */
public class TestNotConfiguredException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param inMessage what is not configured
   */
  public TestNotConfiguredException(final String inMessage) {
    super(inMessage);
  }

  /**
   * @param inMessage what is not configured
   * @param inCause the failure that showed it
   */
  public TestNotConfiguredException(final String inMessage, final Throwable inCause) {
    super(inMessage, inCause);
  }
}
