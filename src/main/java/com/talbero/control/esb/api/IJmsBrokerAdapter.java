package com.talbero.control.esb.api;

import java.io.IOException;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;

import org.jetbrains.annotations.NotNull;

/**
 * Adapts a JMS broker: its connection factory and the reading of the messages it delivers.
 */
public interface IJmsBrokerAdapter {

    /**
     * @return the connection factory of the broker
     */
    ConnectionFactory getConnectionFactory();

    /**
     * @return the group id of the given message; or null
     */
    String getGroupId(@NotNull Message inMessage);

    /**
     * @return the ESB properties of the given message
     */
    Map<String, Object> getEsbPropertiesFromMessage(@NotNull Message inMessage) throws IOException;

    /**
     * @return the payload of the given message
     */
    Object getMessagePayload(@NotNull Message inMessage) throws JMSException, IOException;
}
