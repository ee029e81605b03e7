package com.talbero.control.esb.api;

import java.io.IOException;
import java.util.Map;

import javax.jms.JMSException;

import org.jetbrains.annotations.Nullable;

/**
 * The parts of a received JMS message: its payload, its ESB properties and its group id.
 */
public interface IJmsMessageData {

    /**
     * @return the payload of the message
     */
    @Nullable
    Object getPayload() throws IOException, JMSException;

    /**
     * @return the ESB properties of the message
     */
    @Nullable
    Map<String, Object> getProperties() throws IOException;

    /**
     * @return the message group id; or null
     */
    @Nullable
    String getGroupId();
}
