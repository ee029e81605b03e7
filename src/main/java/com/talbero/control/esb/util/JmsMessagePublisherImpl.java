package com.talbero.control.esb.util;

import com.talbero.control.esb.api.IJmsMessagePublisher;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessagePostProcessor;

/**
 * JMS Message Publisher Implementation.
 */
public class JmsMessagePublisherImpl implements IJmsMessagePublisher<Object> {

    private static final Logger LOGGER = Logger.getLogger(JmsMessagePublisherImpl.class);

    private JmsTemplate _jmsTemplate;

    /**
     * Constructs ESB Message Publisher
     *
     * @param inJmsTemplate JmsTemplate
     */
    public JmsMessagePublisherImpl(@NotNull final JmsTemplate inJmsTemplate) {
        this._jmsTemplate = inJmsTemplate;
    }

    /**
     * Relays message to JMS broker.
     *
     * @param inDestinationName an identifier for the destination
     * @param inMessage         a JMS message or an object to be converted to one
     */
    @Override
    public void sendMessage(@NotNull final String inDestinationName, @Nullable final Object inMessage) {
        // The message is converted by the template's configured converter. The trace line is
        // written only if the send returned without throwing.
        _jmsTemplate.convertAndSend(inDestinationName, inMessage);
        LOGGER.trace("sendMessage(): " + inMessage + " sent successfully: time: " + System.currentTimeMillis());
    }

    /**
     * Relays message to JMS broker.
     * Uses a {@link MessagePostProcessor} to customize the message.
     *
     * @param inDestination        an identifier for the destination
     * @param inMessage            a JMS message or an object to be converted to one
     * @param inMessagePostProcessor An implementation of the {@link MessagePostProcessor} that is capable of
     *                             customizing the {@link javax.jms.Message} before sending it to the broker.
     */
    @Override
    public void sendMessage(@NotNull final String inDestination, @Nullable final Object inMessage, @NotNull final MessagePostProcessor inMessagePostProcessor) {

        // The post processor receives the converted message before it goes to the broker, for
        // example to add properties as EciJmsMessagePostProcessor does.
        _jmsTemplate.convertAndSend(inDestination, inMessage, inMessagePostProcessor);
        LOGGER.trace("sendMessage(PostProcessor): " + inMessage + " sent successfully: time: " + System.currentTimeMillis());
    }
}
