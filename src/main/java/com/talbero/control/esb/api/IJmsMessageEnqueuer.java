package com.talbero.control.esb.api;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Enqueues the request of an ECI service as a JMS message.
 */
public interface IJmsMessageEnqueuer {

    /**
     * @param inEciServiceParameters the parameters of the service; the message payload
     * @param inMsgProperties        the properties of the message
     */
    void enqueue(@Nullable Map<Serializable, Serializable> inEciServiceParameters, @Nullable Map<String, Object> inMsgProperties);
}
