package com.talbero.argo.testharness;

import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

/** Stand-in for the host platform's event-bus exception handler that keeps a subscriber's failure for the caller: only what this module calls. */
public class RethrowExceptionHandler implements SubscriberExceptionHandler {

    private Throwable _caught;

    /** {@inheritDoc} */
    @Override
    public synchronized void handleException(final Throwable inException, final SubscriberExceptionContext inContext) {
        if (_caught == null) {
            _caught = inException;
        } else {
            _caught.addSuppressed(inException);
        }
    }

    /**
     * Throws the failure caught since the last call, if any, and forgets it.
     */
    public synchronized void rethrowIfCaught() {
        Throwable caught = _caught;
        _caught = null;
        if (caught instanceof RuntimeException) {
            throw (RuntimeException) caught;
        }
        if (caught instanceof Error) {
            throw (Error) caught;
        }
        if (caught != null) {
            throw new IllegalStateException(caught);
        }
    }
}
