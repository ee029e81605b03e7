/*
 * Wraps an EventBusStandIn holding a single processor, so a test can publish one event and get
 * back the collector the processor reported into. Both constructors end in the same registration.
 * The class-based one first has the module's bean factory create the processor, so a module must
 * be started before it is used.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.eventbus.api.IEventBusProcessor;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.host.EventBusStandIn;
import org.jetbrains.annotations.NotNull;

/**
 * One processor of the started module, obtained and registered as the module's start does, alone on a bus of the
 * start's kind (on the start's own bus every ECI processor takes every event).
 */
final class ProcessorBus {

    private final EventBusStandIn _bus = new EventBusStandIn();

    /** Registers a new processor of the given class, made by the module's bean factory and initialized. */
    ProcessorBus(@NotNull final Class<? extends IEventBusProcessor> inType) {
        this((IEventBusProcessor) Roastery.getBeanFactory().createBean(inType));
    }

    /** Registers the given processor, initialized. */
    ProcessorBus(@NotNull final IEventBusProcessor inProcessor) {
        // Only AbstractEventBusProcessor subclasses get initialize(); any other processor is
        // registered as given.
        if (inProcessor instanceof AbstractEventBusProcessor) {
            ((AbstractEventBusProcessor) inProcessor).initialize();
        }
        _bus.register(inProcessor.getClass().getSimpleName(), inProcessor);
    }

    /** @return the collector the processor reported into, as the bus hands it to the response handler */
    @NotNull
    MessageCollector publish(@NotNull final IBusEvent inEvent) {
        // A one-slot array is used because the lambda cannot assign a local variable. The slot is
        // filled only if the bus calls the handler before publish returns; otherwise null is
        // returned.
        final MessageCollector[] handled = new MessageCollector[1];
        _bus.publish(inEvent, null,
                (IEventBusResponseHandler) (inHandledEvent, inProperties, inState, inCollector) -> handled[0] = inCollector);
        return handled[0];
    }
}
