package com.talbero.framework.esb.eventbus;

import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.IBusEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/** Stand-in for the host platform's event-bus client; the module only mocks it. The host's bus is not part of this build. */
public class EventBusClient implements IEventBusClient {

    @Override
    public void publish(@NotNull final IBusEvent inEvent, @Nullable final Map inProperties, @Nullable final IEventBusBaseResponseHandler inResponseHandler) {
        throw new UnsupportedOperationException("host event bus is not available");
    }
}
