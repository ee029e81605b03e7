/*
 * An unchecked exception whose four constructors mirror RuntimeException's, passing on an optional
 * message and cause.
 */
package com.talbero.control.util;

import org.jetbrains.annotations.Nullable;

public class TestRuntimeException extends RuntimeException {
  public TestRuntimeException() {
  }

  public TestRuntimeException(@Nullable final String inMessage) {
    super(inMessage);
  }

  public TestRuntimeException(@Nullable final String inMessage, @Nullable final Throwable inCause) {
    super(inMessage, inCause);
  }

  public TestRuntimeException(@Nullable final Throwable inCause) {
    super(inCause);
  }
}
