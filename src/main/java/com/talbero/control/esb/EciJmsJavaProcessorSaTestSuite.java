/*
 * Tests EciJmsJavaProcessor.apply against EasyMock mocks of the message data, bean registry, event
 * bus client, ESB client and acknowledgement generator factory. Each test records expectations on
 * the mocks, replays them, builds the processor from four of them, calls apply once and asserts
 * its boolean result. Mocks with no recorded calls, or with calls set to throw, mark the calls
 * that a given path must not make. Several tests capture the Consumer passed to invokeBeans and
 * then run it against a mocked IJmsMessageProcessor, acting as the registry. These tests check
 * that events from processMap reach publish and that the txSuccess future from the message
 * properties is the one the processor exposes.
 */
package com.talbero.control.esb;

import com.talbero.control.eci.EciBeanRegistry;
import com.talbero.control.eci.api.IEciBeansRegistry;
import com.talbero.control.eci.api.IEciUpdateAcknowledgementGeneratorFactory;
import com.talbero.control.esb.api.IJmsMessageData;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.eventbus.EventBusClient;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.SimpleFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.jms.JMSException;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.easymock.Capture;
import org.easymock.EasyMock;

/**
 * JUnit 3 style: the runner picks up every public no-argument method whose name starts with test
 * and runs each one on a fresh instance.
 */
public class EciJmsJavaProcessorSaTestSuite extends TestCase {

    /**
     * The name passed to TestCase selects the single test method that this instance runs.
     */
    public EciJmsJavaProcessorSaTestSuite(String name) {
        super(name);
    }

    /**
     *
     * Test when processing any message, a JMSException occurs.
     * In this case the return value is false.
     *
     */
    public void testJmsExceptionBeingThrown() throws Exception {
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);
        // A plain expect has a default count of once, so the verify at the end requires apply to
        // read the payload exactly one time before it handles the JMSException.
        EasyMock.expect(jmsMessageData.getPayload()).andThrow(new JMSException("JMS Exception"));

        IEciBeansRegistry eciBeansRegistry = EasyMock.createMock(IEciBeansRegistry.class);
        // Recording the void call and then calling expectLastCall turns any later invokeBeans call
        // into an AssertionError, which marks the registry as off the path when the payload cannot
        // be read.
        eciBeansRegistry.invokeBeans(EasyMock.anyObject(List.class), EasyMock.anyObject(Consumer.class));
        EasyMock.expectLastCall().andThrow(new AssertionError()).anyTimes();

        // This mocks the concrete EventBusClient class rather than the interface, but it is held
        // and passed as IEventBusClient, so the processor sees only the interface.
        IEventBusClient eventBusClient = EasyMock.createMock(EventBusClient.class);
        eventBusClient.publish(EasyMock.anyObject(IBusEvent.class), EasyMock.anyObject(Map.class), EasyMock.anyObject(IEventBusBaseResponseHandler.class));
        // Any publish call raises AssertionFailedError, so no event may be published after a
        // failed payload read.
        EasyMock.expectLastCall().andThrow(new AssertionFailedError()).anyTimes();

        // No expectations are recorded here, so EasyMock treats any call on this mock as
        // unexpected and throws.
        IESBClient esbClient = EasyMock.createMock(IESBClient.class);

        IEciUpdateAcknowledgementGeneratorFactory eciUpdateAcknowledgementGeneratorFactory = EasyMock.createMock(IEciUpdateAcknowledgementGeneratorFactory.class);

        // replay ends the recording phase, so it must come before the processor is built; calls
        // made from then on are checked against the recorded expectations.
        EasyMock.replay(jmsMessageData,
                eciUpdateAcknowledgementGeneratorFactory,
                eventBusClient,
                esbClient,
                eciBeansRegistry);

        EciJmsJavaProcessor eciJmsJavaProcessor = new EciJmsJavaProcessor(esbClient,
                eventBusClient,
                eciUpdateAcknowledgementGeneratorFactory, eciBeansRegistry);
        // A JMSException while reading the payload makes apply report failure.
        assertFalse(eciJmsJavaProcessor.apply(jmsMessageData));

        // Only the message data is verified, which enforces the single getPayload call. The
        // throwing expectations on the other mocks are anyTimes and so allow zero calls.
        EasyMock.verify(jmsMessageData);
    }

    /**
     * This test is when a message for processing is an instance of Map.
     * The return value will be true.
     *
     */
    public void testWhenPayloadIsAnInstanceOfMap() throws Exception {
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);
        Map<String, Object> payload = new HashMap<>();
        payload.put("YCEAS_SYSTEM_ID", "ECS");
        // The payload is a Map with a single entry, so apply takes the Map branch; anyTimes lets
        // apply read it any number of times.
        EasyMock.expect(jmsMessageData.getPayload()).andReturn(payload).anyTimes();

        Map<String, Object> properties = new HashMap<>();
        SimpleFuture<Boolean> txSuccessFuture = new SimpleFuture<>();
        properties.put("paramDestinationService", "mockParamDestService");
        // The properties supply the destination service name and a fresh txSuccess future, and
        // apply reads both through getProperties.
        properties.put("txSuccess", txSuccessFuture);
        EasyMock.expect(jmsMessageData.getProperties()).andReturn(properties).anyTimes();

        IEventBusClient eventBusClient = EasyMock.createMock(IEventBusClient.class);
        eventBusClient.publish(EasyMock.anyObject(IBusEvent.class), EasyMock.anyObject(Map.class), EasyMock.anyObject(IEventBusBaseResponseHandler.class));
        EasyMock.expectLastCall().andThrow(new AssertionFailedError()).anyTimes();

        IEciBeansRegistry eciBeansRegistry = EasyMock.createMock(IEciBeansRegistry.class);
        // The mocked void invokeBeans does nothing, so the Consumer it receives never runs, no
        // processor handles the map, and publish, which is set to throw, is not reached.
        eciBeansRegistry.invokeBeans(EasyMock.anyObject(List.class), EasyMock.anyObject(Consumer.class));
        // once allows a single hand-off to the registry for this one message.
        EasyMock.expectLastCall().once();

        IESBClient esbClient = EasyMock.createMock(IESBClient.class);

        IEciUpdateAcknowledgementGeneratorFactory eciUpdateAcknowledgementGeneratorFactory = EasyMock.createMock(IEciUpdateAcknowledgementGeneratorFactory.class);

        EasyMock.replay(jmsMessageData, eciUpdateAcknowledgementGeneratorFactory, eventBusClient, esbClient,
                eciBeansRegistry);

        EciJmsJavaProcessor eciJmsJavaProcessor = new EciJmsJavaProcessor(esbClient, eventBusClient, eciUpdateAcknowledgementGeneratorFactory, eciBeansRegistry);
        // apply returns true once a Map payload has been handed to the registry.
        assertTrue(eciJmsJavaProcessor.apply(jmsMessageData));

        EasyMock.verify(jmsMessageData);
    }

    /**
     * This test is when a message for processing is not an instance of Map.
     * The return value will be false.
     *
     */
    public void testWhenPayloadNotAnInstanceOfMap() throws Exception {
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);
        List<String> payload = new ArrayList<>();
        payload.add("Payload Is Not an Instance of Map");
        // A List payload with one string goes down the non-Map branch of apply.
        EasyMock.expect(jmsMessageData.getPayload()).andReturn(payload).anyTimes();

        IEventBusClient eventBusClient = EasyMock.createMock(IEventBusClient.class);
        eventBusClient.publish(EasyMock.anyObject(IBusEvent.class), EasyMock.anyObject(Map.class), EasyMock.anyObject(IEventBusBaseResponseHandler.class));
        EasyMock.expectLastCall().andThrow(new AssertionFailedError()).anyTimes();

        IESBClient esbClient = EasyMock.createMock(IESBClient.class);

        IEciUpdateAcknowledgementGeneratorFactory eciUpdateAcknowledgementGeneratorFactory = EasyMock.createMock(IEciUpdateAcknowledgementGeneratorFactory.class);

        // The registry has no expectations, so any invokeBeans call for a non-Map payload would be
        // unexpected.
        IEciBeansRegistry eciBeansRegistry = EasyMock.createMock(IEciBeansRegistry.class);

        EasyMock.replay(jmsMessageData, eventBusClient, eciUpdateAcknowledgementGeneratorFactory, esbClient,
                eciBeansRegistry);

        EciJmsJavaProcessor eciJmsJavaProcessor = new EciJmsJavaProcessor(esbClient, eventBusClient, eciUpdateAcknowledgementGeneratorFactory, eciBeansRegistry);
        // A payload that is not a Map makes apply return false.
        assertFalse(eciJmsJavaProcessor.apply(jmsMessageData));

        EasyMock.verify(jmsMessageData);
    }

    /**
     * This test is when a JmsMessageProcessor creates an EventBus Event from the message
     * and it is published. The return value will be true.
     *
     */
    public void testEventGenerated() throws Exception {
        // Setup Test
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);
        Map<String, Object> payload = new HashMap<>();
        payload.put("YCEAS_SYSTEM_ID", "ECS");
        EasyMock.expect(jmsMessageData.getPayload()).andReturn(payload).anyTimes();

        Map<String, Object> properties = new HashMap<>();
        SimpleFuture<Boolean> txSuccessFuture = new SimpleFuture<>();
        properties.put("paramDestinationService", "mockParamDestService");
        properties.put("txSuccess", txSuccessFuture);
        EasyMock.expect(jmsMessageData.getProperties()).andReturn(properties).anyTimes();

        // Set up Expectations
        com.talbero.control.eci.EciBeanRegistry eciBeanRegistry = EasyMock.createMock(EciBeanRegistry.class);
        // The captures keep the arguments that apply passes to invokeBeans, so the test can later
        // run the consumer itself and play the registry's part.
        Capture<Consumer<IJmsMessageProcessor>> captureConsumer = new Capture<>();
        Capture<List<String>> captureList = new Capture<>();
        eciBeanRegistry.invokeBeans(EasyMock.capture(captureList), EasyMock.capture(captureConsumer));
        // anyTimes plus captures means this expectation alone does not require a call. The
        // getValue call at 194 is what proves that invokeBeans ran.
        EasyMock.expectLastCall().anyTimes();

        IJmsMessageProcessor jmsMessageProcessor = EasyMock.createMock(IJmsMessageProcessor.class);

        IBusEvent busEvent = EasyMock.createMock(IBusEvent.class);
        List<IBusEvent> eventList = new ArrayList<>();
        eventList.add(busEvent);
        // Whatever map it gets, the processor mock returns a one-element list holding busEvent.
        EasyMock.expect(jmsMessageProcessor.processMap(EasyMock.anyObject(Map.class))).andReturn(eventList).anyTimes();

        IEventBusClient eventBusClient = EasyMock.createMock(IEventBusClient.class);
        Capture<IBusEvent> captureBusEvent = new Capture<>();
        // The captured first argument shows which event reached the bus; the headers map and
        // response handler are matched loosely.
        eventBusClient.publish(EasyMock.capture(captureBusEvent), EasyMock.anyObject(Map.class), EasyMock.anyObject(IEventBusBaseResponseHandler.class));
        EasyMock.expectLastCall().anyTimes();

        // getEventId returns a fixed string for any number of calls, so the processor may read it
        // while publishing without tripping the mock.
        EasyMock.expect(busEvent.getEventId()).andReturn("EVENT_STATUS").anyTimes();

        IESBClient esbClient = EasyMock.createMock(IESBClient.class);

        IEciUpdateAcknowledgementGeneratorFactory eciUpdateAcknowledgementGeneratorFactory = EasyMock.createMock(IEciUpdateAcknowledgementGeneratorFactory.class);

        EasyMock.replay(jmsMessageData, eciBeanRegistry, jmsMessageProcessor, busEvent, esbClient, eventBusClient,
                eciUpdateAcknowledgementGeneratorFactory);

        // Check results
        EciJmsJavaProcessor eciJmsJavaProcessor = new EciJmsJavaProcessor(esbClient, eventBusClient,
                eciUpdateAcknowledgementGeneratorFactory, eciBeanRegistry);
        // apply returns true for a Map payload with a txSuccess future in its properties.
        assertTrue(eciJmsJavaProcessor.apply(jmsMessageData));
        // Reference equality shows that the processor kept the exact future object from the
        // properties rather than creating its own.
        assertTrue(txSuccessFuture == eciJmsJavaProcessor.getOrCreateSimpleFutureForTxSuccess());

        Consumer<IJmsMessageProcessor> capturedConsumer = captureConsumer.getValue();
        // Running the captured consumer stands in for the registry invoking a bean. getValue fails
        // if nothing was captured, that is, if apply never called invokeBeans.
        capturedConsumer.accept(jmsMessageProcessor);
        // The event that processMap returned is the one published, which ties the processor output
        // to the bus.
        assertEquals(busEvent, captureBusEvent.getValue());

        // Every expectation here is anyTimes, so this verify passes even with zero calls. The
        // captures above are what prove that invokeBeans and publish ran.
        EasyMock.verify(jmsMessageData, busEvent, eventBusClient, jmsMessageProcessor,
                eciBeanRegistry);
    }

    /**
     * Covers a txSuccess property that is present but null, which HashMap allows as a value.
     */
    public void testNullTxSuccessProperty() throws Exception {
        // Setup Test
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);
        Map<String, Object> payload = new HashMap<>();
        payload.put("YCEAS_SYSTEM_ID", "ECS");
        EasyMock.expect(jmsMessageData.getPayload()).andReturn(payload).anyTimes();

        Map<String, Object> properties = new HashMap<>();
        properties.put("paramDestinationService", "mockParamDestService");
        // The key exists but maps to null, so the processor must supply its own future rather than
        // use one from the properties.
        properties.put("txSuccess", null);
        EasyMock.expect(jmsMessageData.getProperties()).andReturn(properties).anyTimes();

        // Set up Expectations
        com.talbero.control.eci.EciBeanRegistry eciBeanRegistry = EasyMock.createMock(EciBeanRegistry.class);
        Capture<List<String>> captureList = new Capture<>();
        Capture<Consumer<IJmsMessageProcessor>> captureConsumer = new Capture<>();
        // The consumer is captured but never run in this test, so processMap and publish are not
        // reached.
        eciBeanRegistry.invokeBeans(EasyMock.capture(captureList), EasyMock.capture(captureConsumer));
        EasyMock.expectLastCall().anyTimes();

        IBusEvent busEvent = EasyMock.createMock(IBusEvent.class);
        List<IBusEvent> eventList = new ArrayList<>();
        eventList.add(busEvent);

        EasyMock.expect(busEvent.getEventId()).andReturn("EVENT_STATUS").anyTimes();

        IJmsMessageProcessor jmsMessageProcessor = EasyMock.createMock(IJmsMessageProcessor.class);
        EasyMock.expect(jmsMessageProcessor.processMap(EasyMock.anyObject(Map.class))).andReturn(eventList).anyTimes();

        IEventBusClient eventBusClient = EasyMock.createMock(IEventBusClient.class);
        eventBusClient.publish(EasyMock.anyObject(IBusEvent.class), EasyMock.anyObject(Map.class), EasyMock.anyObject(IEventBusBaseResponseHandler.class));
        EasyMock.expectLastCall().anyTimes();

        IESBClient esbClient = EasyMock.createMock(IESBClient.class);

        IEciUpdateAcknowledgementGeneratorFactory eciUpdateAcknowledgementGeneratorFactory = EasyMock.createMock(IEciUpdateAcknowledgementGeneratorFactory.class);

        EasyMock.replay(jmsMessageData, eciBeanRegistry, jmsMessageProcessor, busEvent, esbClient, eventBusClient,
                eciUpdateAcknowledgementGeneratorFactory);

        // Check results
        EciJmsJavaProcessor eciJmsJavaProcessor = new EciJmsJavaProcessor(esbClient, eventBusClient,
                eciUpdateAcknowledgementGeneratorFactory, eciBeanRegistry);
        assertTrue(eciJmsJavaProcessor.apply(jmsMessageData));

        SimpleFuture<Boolean> future = eciJmsJavaProcessor.getOrCreateSimpleFutureForTxSuccess();
        // After apply returns, getOrCreateSimpleFutureForTxSuccess gives a non-null future even
        // though the property was null.
        assertNotNull(future);
        // The future is already true without the consumer ever running, so apply itself completes
        // it on this path; a null value would fail when assertTrue unboxes the Boolean.
        assertTrue(future.getValue());

        EasyMock.verify(jmsMessageData, busEvent, eventBusClient, jmsMessageProcessor, eciBeanRegistry);
    }

    /**
     * This test is when a JmsMessageProcessor does not create any event bus events from the message.
     * In this case nothing is published, the return value is true and the tx success future is set to true.
     *
     */
    public void testEmptyEventListGenerated() throws Exception {
        // Setup Test
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);
        Map<String, Object> payload = new HashMap<>();
        payload.put("YCEAS_SYSTEM_ID", "ECS");
        EasyMock.expect(jmsMessageData.getPayload()).andReturn(payload).anyTimes();

        Map<String, Object> properties = new HashMap<>();
        SimpleFuture<Boolean> future = new SimpleFuture<>();
        properties.put("paramDestinationService", "mockParamDestService");
        properties.put("txSuccess", future);
        EasyMock.expect(jmsMessageData.getProperties()).andReturn(properties).anyTimes();

        // Set up Expectations
        com.talbero.control.eci.EciBeanRegistry eciBeanRegistry = EasyMock.createMock(EciBeanRegistry.class);
        Capture<Consumer<IJmsMessageProcessor>> captureConsumer = new Capture<>();
        Capture<List<String>> captureList = new Capture<>();
        eciBeanRegistry.invokeBeans(EasyMock.capture(captureList), EasyMock.capture(captureConsumer));
        EasyMock.expectLastCall().anyTimes();

        IJmsMessageProcessor jmsMessageProcessor = EasyMock.createMock(IJmsMessageProcessor.class);
        // processMap returns an empty list, so the consumer has no events to publish.
        EasyMock.expect(jmsMessageProcessor.processMap(EasyMock.anyObject(Map.class))).andReturn(Collections.emptyList()).anyTimes();

        IESBClient esbClient = EasyMock.createMock(IESBClient.class);

        IEciUpdateAcknowledgementGeneratorFactory eciUpdateAcknowledgementGeneratorFactory = EasyMock.createMock(IEciUpdateAcknowledgementGeneratorFactory.class);

        // The bus-event capture is created before the event bus mock because the publish
        // expectation at 288 refers to it.
        Capture<IBusEvent> captureBusEvent = new Capture<>();

        IEventBusClient eventBusClient = EasyMock.createMock(IEventBusClient.class);
        eventBusClient.publish(EasyMock.capture(captureBusEvent), EasyMock.anyObject(Map.class), EasyMock.anyObject(IEventBusBaseResponseHandler.class));
        EasyMock.expectLastCall().anyTimes();

        EasyMock.replay(jmsMessageData, eciBeanRegistry, jmsMessageProcessor, esbClient, eventBusClient,
                eciUpdateAcknowledgementGeneratorFactory);

        // Check results
        EciJmsJavaProcessor eciJmsJavaProcessor = new EciJmsJavaProcessor(esbClient, eventBusClient,
                eciUpdateAcknowledgementGeneratorFactory, eciBeanRegistry);
        // apply returns true for this Map payload.
        assertTrue(eciJmsJavaProcessor.apply(jmsMessageData));
        // As in the event test, the processor exposes the same future object that was placed in
        // the properties.
        assertTrue(future == eciJmsJavaProcessor.getOrCreateSimpleFutureForTxSuccess());
        // This check comes before the consumer runs, so it covers only the calls that apply makes
        // directly.
        assertFalse(captureBusEvent.hasCaptured());

        Consumer<IJmsMessageProcessor> capturedConsumer = captureConsumer.getValue();
        capturedConsumer.accept(jmsMessageProcessor);
        // Running the consumer with an empty event list still completes the txSuccess future with
        // true.
        assertTrue(future.getValue());
        EasyMock.verify(jmsMessageData, eventBusClient, jmsMessageProcessor, eciBeanRegistry);
    }

    /**
     * Covers a message whose properties cannot be read although its payload is a valid Map.
     */
    public void testIOExceptionThrown() throws Exception {
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);
        Map<String, Object> payload = new HashMap<>();
        payload.put("YCEAS_SYSTEM_ID", "ECS");
        EasyMock.expect(jmsMessageData.getPayload()).andReturn(payload).anyTimes();
        // EasyMock only accepts a checked exception that the mocked method declares, so
        // getProperties declares IOException.
        EasyMock.expect(jmsMessageData.getProperties()).andThrow(new IOException()).anyTimes();

        IBusEvent busEvent = EasyMock.createMock(IBusEvent.class);
        IEventBusClient eventBusClient = EasyMock.createMock(IEventBusClient.class);
        IESBClient esbClient = EasyMock.createMock(IESBClient.class);
        IEciUpdateAcknowledgementGeneratorFactory eciUpdateAcknowledgementGeneratorFactory = EasyMock.createMock(IEciUpdateAcknowledgementGeneratorFactory.class);

        // The registry has no expectations, so reaching invokeBeans after a failed properties read
        // would be an unexpected call.
        IEciBeansRegistry eciBeansRegistry = EasyMock.createMock(IEciBeansRegistry.class);
        EasyMock.replay(jmsMessageData, busEvent, eventBusClient, esbClient, eciUpdateAcknowledgementGeneratorFactory,
                eciBeansRegistry);

        EciJmsJavaProcessor eciJmsJavaProcessor = new EciJmsJavaProcessor(esbClient, eventBusClient,
                eciUpdateAcknowledgementGeneratorFactory, eciBeansRegistry);
        // Unlike a failed payload read, an IOException from getProperties still leaves apply
        // returning true.
        assertTrue(eciJmsJavaProcessor.apply(jmsMessageData));

        EasyMock.verify(jmsMessageData, busEvent, eventBusClient);
    }

    /**
     * Set up exactly like the IOException case: a Map payload, getProperties throwing IOException
     * and a registry with no expectations. It again expects apply to return true.
     */
    public void testJmsRouterWhenNull() throws Exception {
        IJmsMessageData jmsMessageData = EasyMock.createMock(IJmsMessageData.class);
        Map<String, Object> payload = new HashMap<>();
        payload.put("YCEAS_SYSTEM_ID", "ECS");
        EasyMock.expect(jmsMessageData.getPayload()).andReturn(payload).anyTimes();
        EasyMock.expect(jmsMessageData.getProperties()).andThrow(new IOException()).anyTimes();

        IBusEvent busEvent = EasyMock.createMock(IBusEvent.class);
        IEventBusClient eventBusClient = EasyMock.createMock(IEventBusClient.class);
        IESBClient esbClient = EasyMock.createMock(IESBClient.class);
        IEciUpdateAcknowledgementGeneratorFactory eciUpdateAcknowledgementGeneratorFactory = EasyMock.createMock(IEciUpdateAcknowledgementGeneratorFactory.class);

        IEciBeansRegistry eciBeansRegistry = EasyMock.createMock(IEciBeansRegistry.class);
        EasyMock.replay(jmsMessageData, busEvent, eventBusClient, esbClient, eciUpdateAcknowledgementGeneratorFactory,
                eciBeansRegistry);

        EciJmsJavaProcessor eciJmsJavaProcessor = new EciJmsJavaProcessor(esbClient, eventBusClient, eciUpdateAcknowledgementGeneratorFactory, eciBeansRegistry);
        // The same true result as in testIOExceptionThrown, since the inputs are identical.
        assertTrue(eciJmsJavaProcessor.apply(jmsMessageData));

        EasyMock.verify(jmsMessageData, busEvent, eventBusClient);
    }
}
