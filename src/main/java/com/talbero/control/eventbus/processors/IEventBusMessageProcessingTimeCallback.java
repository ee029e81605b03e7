package com.talbero.control.eventbus.processors;

import com.talbero.framework.events.eventbus.IBusEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Is told how long the processing of each event bus message took.
 */
public interface IEventBusMessageProcessingTimeCallback {

    /**
     * @param inBusEvent the event processed
     * @param inProcessingTimeMillis the milliseconds the processing took
     */
    void registerEventBusMessageProcessingTime(@NotNull IBusEvent inBusEvent, long inProcessingTimeMillis);
}
