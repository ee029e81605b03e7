/*
 * Holds each message for a configured number of milliseconds and then returns its payload
 * unchanged, delaying the flow without altering the message.
 */
package com.talbero.control.esb.mule;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;

public class MuleDelayComponent implements Callable {
    public Object onCall(@NotNull MuleEventContext inMuleEventContext) {
        final MuleMessage muleMessage = inMuleEventContext.getMessage();
        final Object messagePayload = muleMessage.getPayload();

        // simulate delay in processing
        try {
            Thread.sleep(_delayMsec);
        }
        catch (InterruptedException interruptedException) {
            // An interrupt ends the wait early, and the payload is still returned.
            LOGGER.warn("component interrupted", interruptedException);
        }

        return messagePayload;
    }

    public void setDelayMsec(long inDelayMsec) {
        this._delayMsec = inDelayMsec;

        LOGGER.info("component delay set to: " + _delayMsec + "msec");
    }

    // ------------------------------------------------------------------------
    // DATA

    private static final Logger LOGGER = Logger.getLogger(MuleDelayComponent.class);

    /**
     * Zero by default, so without a setDelayMsec call the sleep lasts zero milliseconds; a
     * negative value makes Thread.sleep throw IllegalArgumentException.
     */
    private long _delayMsec;
}
