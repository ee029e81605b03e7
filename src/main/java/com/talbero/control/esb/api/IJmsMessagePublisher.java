package com.talbero.control.esb.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jms.core.MessagePostProcessor;

/**
 * Publishes messages to JMS destinations.
 *
 * @param <T> the type of the messages
 */
public interface IJmsMessagePublisher<T> {

    /**
     * Sends the message to the named destination.
     */
    void sendMessage(@NotNull String inDestinationName, @Nullable T inMessage);

    /**
     * Sends the message to the named destination, letting the post processor change the JMS message first.
     */
    void sendMessage(@NotNull String inDestinationName, @Nullable T inMessage, @NotNull MessagePostProcessor inMessagePostProcessor);
}
