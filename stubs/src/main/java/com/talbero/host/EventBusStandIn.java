package com.talbero.host;

import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusProcessor;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's event bus: processors registered under a name receive, in this thread, each
 * published event that their filter accepts; a processor's failure is logged and collected, and the next processor
 * goes on. The response is a failure when the processors collected an error.
 */
public class EventBusStandIn implements IEventBusClient {

    private static final Logger LOGGER = Logger.getLogger(EventBusStandIn.class);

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
        for (Map.Entry<String, IEventBusProcessor> entry : _processors.entrySet()) {
            final IEventBusProcessor processor = entry.getValue();
            try {
                if (isSubscribed(processor, inEvent) && processor.filter(inEvent, inProperties)) {
                    processor.process(inEvent, inProperties, collector);
                }
            } catch (RuntimeException e) {
                LOGGER.error("processor " + entry.getKey() + " failed on event " + inEvent.getEventType(), e);
                collector.registerExceptions(e);
            }
        }
        if (inResponseHandler instanceof IEventBusResponseHandler) {
            ((IEventBusResponseHandler) inResponseHandler).handle(inEvent, inProperties, collector.hasError()
                    ? IEventBusBaseResponseHandler.ResponseState.FAILURE : IEventBusBaseResponseHandler.ResponseState.SUCCESS,
                    collector);
        }
    }
}
