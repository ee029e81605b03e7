package com.talbero.framework.eventbus.api;

import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.message.MessageCollector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/** Stand-in for the host platform's event-bus processor: only what this module calls and implements. */
public interface IEventBusProcessor {

    /** @return whether the processor wants the event */
    boolean filter(@NotNull IBusEvent inEvent, @Nullable Map inProperties);

    /** Processes an event, reporting problems to the collector. */
    void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector);
}
