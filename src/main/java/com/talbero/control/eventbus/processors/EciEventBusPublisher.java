/*
 * Mule message processor that publishes the events carried in a message's payload onto the event
 * bus. process flattens the payload, whether a single event or collections nested up to ten levels
 * deep, into a list. It then takes the inbound txSuccess future, or creates one when there is
 * none, reads the outbound eci_message_map property, and builds a single
 * EciEventBusResponseHandler over the whole list. Each event is published with that shared handler
 * inside its own timing wrapper, and the same MuleEvent is returned unchanged so the flow
 * continues. The no-argument constructor looks the three collaborators up as beans, while the
 * other constructor takes them directly.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.api.IEciUpdateAcknowledgementGeneratorFactory;
import com.talbero.control.eci.util.EciMessageNameEvaluator;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.SimpleFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;

public class EciEventBusPublisher implements MessageProcessor {

    /**
     * Name of the inbound property holding a start time in epoch milliseconds; when it is present,
     * process logs the elapsed time up to publishing.
     */
    public static final String EXECUTION_START_TIME = "EXECUTION_START_TIME";

    /**
     * Looks up the event bus client, the ESB client and the acknowledgement generator factory by
     * bean name, so it needs a started application context.
     */
    public EciEventBusPublisher() {
        this(
                (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher"),
                (IESBClient) Roastery.getBean("esbClient"),
                (IEciUpdateAcknowledgementGeneratorFactory) PortalApplicationContext.getBean("eciUpdateAcknowledgementGeneratorFactory")
        );
    }

    /**
     * Takes the collaborators directly, which lets them be supplied without the application
     * context.
     */
    public EciEventBusPublisher(@NotNull IEventBusClient inEventBusClient,
                                @NotNull IESBClient inEsbClient,
                                @NotNull IEciUpdateAcknowledgementGeneratorFactory inEciUpdateAcknowledgementGeneratorFactory) {
        _eventBusClient = inEventBusClient;
        _esbClient = inEsbClient;
        _eciUpdateAcknowledgementGeneratorFactory = inEciUpdateAcknowledgementGeneratorFactory;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("constructed; using(%s,%s,%s)",
                    _eventBusClient,
                    _esbClient,
                    _eciUpdateAcknowledgementGeneratorFactory));
        }
    }

    @Override
    public MuleEvent process(@NotNull MuleEvent inEvent) throws MuleException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("called with event(%s)", inEvent));
        }
        MuleMessage message = inEvent.getMessage();
        // A message-less event is logged and passed on unchanged, and nothing is published.
        if (message == null) {
            LOGGER.error(String.format("ignored MuleEvent(%s) with null message", inEvent));
            return inEvent;
        }
        Object payload = message.getPayload();
        // The initial capacity of 8 is only a sizing hint; the list grows as needed.
        List<IBusEvent> eventsToPublish = new ArrayList<IBusEvent>(8);
        // Starts at depth 0 with a maximum of 10, so a collection found at depth 10 is dropped
        // together with all its contents.
        unrollNestedEvents(eventsToPublish, payload, 0, 10);

        // Defaults to a new, unset future, so the response handler always receives a non-null one.
        SimpleFuture<Boolean> processSuccess = (SimpleFuture<Boolean>) message.getInboundProperty("txSuccess");
        if (processSuccess == null) {
            processSuccess = new SimpleFuture<Boolean>();
        }
        Map<String, Object> eciMessage = (Map<String, Object>) message.getOutboundProperty("eci_message_map");

        // One handler is built with the complete event list and shared by every publication below,
        // so it is created before any event is sent.
        IEventBusResponseHandler responseHandler = new EciEventBusResponseHandler(
                _esbClient,
                _eventBusClient,
                _eciUpdateAcknowledgementGeneratorFactory, eciMessage,
                eventsToPublish, processSuccess);
        for (IBusEvent busEvent : eventsToPublish) {
            LOGGER.info(String.format("publishing message of ID =(%s) and Event Type = (%s)", busEvent.getEventId(), new EciMessageNameEvaluator().apply(busEvent)));
            // Each publish gets its own timing wrapper around the shared handler, and the timing
            // is logged through the shared DEBUG-level logger.
            _eventBusClient.publish(busEvent, null, new TimingEventBusResponseHandlerWrapper(responseHandler, LOGGING_EVENT_BUS_MESSAGE_PROCESSING_TIME_CALLBACK));
        }

        Long executionStartTime = (Long) message.getInboundProperty(EXECUTION_START_TIME);
        long executionEndTime = ArgoUtils.timeNowMillis();
        // The elapsed time is logged only when the start time property was present on the inbound
        // message.
        if (executionStartTime != null) {
            LOGGER.debug("JMS to Event Bus message transformation executed in " + (executionEndTime - executionStartTime) + " ms");
        }

        return inEvent;
    }

    /**
     * Recursive extractor of events from nested collections.
     * Allowed max recursion level is passed as a parameter.
     * When the maximum recursion level is reached, a message is logged, the package is skipped
     * and processing continues.
     *
     * @param inOutEventList Building list for accumulated result.
     * @param inEventPackage Event package to be processed (Event, Collection or any)
     * @param inCurrentRecursionLevel Current recursion level; should be 0 for top-level invocations
     * @param inMaxRecursionLevel Specified maximum allowed recursion level
     */
    private static void unrollNestedEvents(@NotNull List<IBusEvent> inOutEventList,
                                           @Nullable Object inEventPackage,
                                           int inCurrentRecursionLevel,
                                           int inMaxRecursionLevel) {
        // Events are appended in iteration order; for example, a payload of List[List[e1], e2]
        // yields [e1, e2], with e1 found at depth 2 and e2 at depth 1.
        if (inEventPackage instanceof IBusEvent) {
            inOutEventList.add((IBusEvent) inEventPackage);
        } else if (inEventPackage instanceof Collection<?>) {
            // The depth limit applies only to collections, so an event reached at depth 10 is
            // still added, while a collection at that depth is skipped.
            if (inCurrentRecursionLevel >= inMaxRecursionLevel) {
                LOGGER.error(String.format("maximum recursion level(%s) reached; ignoring event package(%s)",
                        inCurrentRecursionLevel,
                        inEventPackage));
                return;
            }
            for (Object nestedPackage : (Collection<?>) inEventPackage) {
                unrollNestedEvents(inOutEventList, nestedPackage, inCurrentRecursionLevel + 1, inMaxRecursionLevel);
            }
        } else {
            // Null payloads and any other type, including maps and arrays, are logged with their
            // class and dropped, and processing of sibling elements continues.
            LOGGER.error(String.format("incompatible event of type(%s) ignored",
                    inEventPackage == null ? null : inEventPackage.getClass()
            ));
        }
    }

    //
    // Constant
    //
    private static final Logger LOGGER = Logger.getLogger(EciEventBusPublisher.class);
    /**
     * A single DEBUG-level timing logger shared by every wrapper that process creates.
     */
    private static final EventBusMessageProcessingTimeLogger LOGGING_EVENT_BUS_MESSAGE_PROCESSING_TIME_CALLBACK = new EventBusMessageProcessingTimeLogger(Level.DEBUG);

    //
    // Composed beans
    //
    @NotNull
    private final IEventBusClient _eventBusClient;
    @NotNull
    private final IESBClient _esbClient;
    @NotNull
    private final IEciUpdateAcknowledgementGeneratorFactory _eciUpdateAcknowledgementGeneratorFactory;
}
