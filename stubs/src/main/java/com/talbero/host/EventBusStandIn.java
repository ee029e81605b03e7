package com.talbero.host;

import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusProcessor;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's event bus: processors registered under a name receive, in this thread, each
 * published event that their filter accepts.
 */
public class EventBusStandIn implements IEventBusClient {

    private final Map<String, IEventBusProcessor> _processors = new ConcurrentHashMap<>();

    /** Registers a processor under its name. */
    public void register(@NotNull final String inName, @NotNull final IEventBusProcessor inProcessor) {
        _processors.put(inName, inProcessor);
    }

    /**
     * @return whether the processor subscribes to the event's type; one with no subscriptions configured (the start
     * configures none) takes every event, and its filter decides
     */
    private static boolean isSubscribed(@NotNull final IEventBusProcessor inProcessor, @NotNull final IBusEvent inEvent) {
        if (!(inProcessor instanceof AbstractEventBusProcessor)) {
            return true;
        }
        Map<String, ?> events = ((AbstractEventBusProcessor) inProcessor).getEvents();
        return events.isEmpty() || events.containsKey(inEvent.getEventType());
    }

    @Override
    public void publish(@NotNull final IBusEvent inEvent, @Nullable final Map inProperties,
                        @Nullable final IEventBusBaseResponseHandler inResponseHandler) {
        final MessageCollector collector = MessageCollectorFactory.createMessageCollector();
        for (IEventBusProcessor processor : _processors.values()) {
            if (isSubscribed(processor, inEvent) && processor.filter(inEvent, inProperties)) {
                processor.process(inEvent, inProperties, collector);
            }
        }
        if (inResponseHandler instanceof IEventBusResponseHandler) {
            ((IEventBusResponseHandler) inResponseHandler).handle(inEvent, inProperties,
                    IEventBusBaseResponseHandler.ResponseState.SUCCESS, collector);
        }
    }
}
