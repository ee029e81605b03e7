package com.talbero.framework.util;

/** Stand-in for the host platform's failure while setting things up. */
public class InitializationFailure extends RuntimeException {
    /** Creates a failure. */
    public InitializationFailure(final String inMessage, final Throwable inCause) {
        super(inMessage, inCause);
    }
}
