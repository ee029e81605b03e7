package com.talbero.framework.eventbus.api;

import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.message.MessageCollector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/** Stand-in for the host platform's event-bus response handler: only what this module implements. */
public interface IEventBusResponseHandler extends IEventBusBaseResponseHandler {

    /** Handles the outcome of processing an event. */
    void handle(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull ResponseState inResponseState,
                @NotNull MessageCollector inMessageCollector);
}
