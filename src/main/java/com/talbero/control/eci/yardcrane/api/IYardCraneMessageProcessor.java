package com.talbero.control.eci.yardcrane.api;

import com.talbero.framework.events.eventbus.IBusEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Processes an event bus message for the yard crane adapter.
 */
public interface IYardCraneMessageProcessor {

    /**
     * Processes the given event.
     */
    void processMessage(@NotNull IBusEvent inBusEvent);
}
