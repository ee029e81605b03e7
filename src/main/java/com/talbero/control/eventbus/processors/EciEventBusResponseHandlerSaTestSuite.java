/*
 * Checks that a delay advisory carried on a successfully published event becomes a negative
 * acknowledgement. A single-event group is handled with a SUCCESS response and an empty collector.
 * The test factory records the problem description it receives and returns no generator. The
 * assertions expect exactly the advisory text to reach the factory, and no acknowledgement event
 * on the bus, because a non-null description suppresses it.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.IEciUpdateAcknowledgementGenerator;
import com.talbero.control.eci.api.IEciUpdateAcknowledgementGeneratorFactory;
import com.talbero.control.esb.MockEsbClient;
import com.talbero.control.eventbus.CollectingEventBusClient;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests {@link EciEventBusResponseHandler}.
 */
public class EciEventBusResponseHandlerSaTestSuite extends BaseArgoTestCase {

    /**
     * Create an instance and initialize the test
     *
     * @param inName - The name of test
     */
    public EciEventBusResponseHandlerSaTestSuite(@NotNull final String inName) {
        super(inName);
    }

    public void testEciProcessingDelayedAcknowledgement() {
        final IBusEvent event = new MockBusEvent(
                BusEventTypeEnum.ECI_AGV_ORDER_COMPLETION_DELAYED,
                "WorkAssignment",
                new MetafieldValuePair(EciBizMetafield.ECI_NOT_ACKNOWLEDGED_REASON,
                                                          DELAY_ADVISORY_TEXT));
        // A group of one event, so its single success completes the group.
        final List<IBusEvent> eciEventGroup = Collections.singletonList(event);
        final Collection<String> problemsToAcknowledge = new LinkedList<String>();
        final Collection<IBusEvent> acknowledgementEventsPublished = new LinkedList<IBusEvent>();
        // An empty but non-null update map is passed, so handle goes on to consult the factory
        // instead of stopping early.
        final IEventBusResponseHandler eciEventBusResponseHandler = new EciEventBusResponseHandler(
                new MockEsbClient(),
                new CollectingEventBusClient(acknowledgementEventsPublished), // eventBusClient
                new ProblemCollectorEciUpdateAcknowledgementGeneratorFactory(problemsToAcknowledge),
                Collections.<String, Object>emptyMap(),
                eciEventGroup,
                new SimpleFuture<Boolean>());
        // A fresh collector with no errors, together with SUCCESS, makes the publish count as
        // successful; the problem description then comes from the event's not-acknowledged field.
        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        // Each event of the group is handled once, as one publish response per event.
        for (final IBusEvent busEvent : eciEventGroup) {
            eciEventBusResponseHandler.handle(busEvent,
                    Collections.emptyMap(),
                    IEventBusBaseResponseHandler.ResponseState.SUCCESS,
                    messageCollector);
        }
        assertEquals("did not receive exactly one delay advisory message as expected",
                1, problemsToAcknowledge.size());
        assertEquals("did not receive expected delay advisory message",
                DELAY_ADVISORY_TEXT, problemsToAcknowledge.iterator().next());
        // Expects nothing published: with a non-null problem description and no generator, handle
        // sends no event-bus acknowledgement.
        assertEquals("received unexpected acknowledgement event bus message(s)",
                0, acknowledgementEventsPublished.size());
    }

    // ------------------------- helper classes --------------------------

    private static class ProblemCollectorEciUpdateAcknowledgementGeneratorFactory
            implements IEciUpdateAcknowledgementGeneratorFactory {

        private final Collection<String> _problemsToAcknowledge;

        /**
         * The collection is shared with the test, which reads it after handle returns.
         */
        ProblemCollectorEciUpdateAcknowledgementGeneratorFactory(@NotNull final Collection<String> inOutProblemsToAcknowledge) {
            _problemsToAcknowledge = inOutProblemsToAcknowledge;
        }

        /**
         * Collects any non-null problem description and returns no acknowledgement generator.
         *
         * @param inEciUpdateMessageMap the map which was received
         * @param inBusEvents the events of the ECI event group
         * @param inProblemDescription a non-null value indicates that the ECI updates in inEciUpdateMessageMap
         * could not be applied to the system
         * @return always null
         */
        @Override
        @Nullable
        public IEciUpdateAcknowledgementGenerator getEciUpdateAcknowledgementGenerator(
                @NotNull final Map<String, Object> inEciUpdateMessageMap,
                @NotNull final IBusEvent[] inBusEvents,
                @Nullable final String inProblemDescription) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("getEciUpdateAcknowledgementGenerator(inEciUpdateMessageMap(%s),inBusEvents(%s),inProblemDescription(%s))",
                        inEciUpdateMessageMap,
                        Arrays.asList(inBusEvents),
                        inProblemDescription));
            }
            // Only negative outcomes are recorded; a request for a positive acknowledgement leaves
            // the collection unchanged.
            if (inProblemDescription != null) {
                _problemsToAcknowledge.add(inProblemDescription);
            }
            // Returning null sends handle down its no-generator path, so no ESB acknowledgement is
            // sent either.
            return null;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(EciEventBusResponseHandlerSaTestSuite.class);
    private static final String DELAY_ADVISORY_TEXT = "text of the delay problem description";
}
