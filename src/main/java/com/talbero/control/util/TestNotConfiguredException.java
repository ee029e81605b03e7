package com.talbero.control.util;

/**
 * Signals that the application configuration does not support a test, or is not ready for it yet.
 */
public class TestNotConfiguredException extends Exception {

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
