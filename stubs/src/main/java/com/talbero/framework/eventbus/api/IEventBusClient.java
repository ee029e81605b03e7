package com.talbero.framework.eventbus.api;

import com.talbero.framework.events.eventbus.IBusEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/** Stand-in for the host platform's event-bus publisher: only what this module calls. */
public interface IEventBusClient {

    /** Publishes an event; the handler hears how its processing ended. */
    void publish(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @Nullable IEventBusBaseResponseHandler inResponseHandler);
}
