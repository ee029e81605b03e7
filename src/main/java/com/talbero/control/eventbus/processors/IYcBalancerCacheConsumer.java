package com.talbero.control.eventbus.processors;

import com.talbero.framework.events.eventbus.IBusEvent;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the yard crane balancer's cache up to date from broadcast bus events.
 */
public interface IYcBalancerCacheConsumer {

    /**
     * Takes one broadcast event into the cache.
     *
     * @param inPayload the bus event
     * @param inMessageHeaders the headers of the message
     */
    void consume(IBusEvent inPayload, @NotNull Map<String, Serializable> inMessageHeaders);

    /**
     * Starts receiving the broadcast events.
     */
    void initialize();

    /**
     * Stops receiving the broadcast events.
     */
    void shutdown();
}
