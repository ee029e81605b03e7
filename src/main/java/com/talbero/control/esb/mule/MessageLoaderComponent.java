package com.talbero.control.esb.mule;

import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

/**
 * This simple Mule component loads up a previously configured payload.
 */
public class MessageLoaderComponent implements Callable {
    /**
     * Ignores the event and returns the configured object itself on every call, or null if
     * setPayload was never called.
     */
    public Object onCall(@Nullable MuleEventContext inEventContext) throws Exception {
        return _payload;
    }

    /**
     * @param inPayload this will be returned by {@link #onCall(MuleEventContext)}
     */
    public void setPayload(@Nullable final Object inPayload) {
        this._payload = inPayload;
    }

    @Nullable
    private Object _payload;
}
