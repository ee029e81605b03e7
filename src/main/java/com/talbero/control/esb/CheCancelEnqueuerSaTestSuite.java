/*
 * Unit-tests CheCancelEnqueuer in isolation by handing it EasyMock mocks of the message filter and
 * the JMS publisher through its test constructor. Each test records expectations, switches the
 * mocks to replay, calls enqueue once with a payload map and message properties, then verifies the
 * mocks. Together the tests cover a rejected message, an accepted message routed to an
 * "a4."-prefixed queue, and null message properties, where the filter must not be consulted.
 */
package com.talbero.control.esb;

import com.talbero.control.esb.api.IJmsMessageEnqueuer;
import com.talbero.control.esb.api.IJmsMessagePublisher;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.springframework.jms.core.MessagePostProcessor;

/**
 * JUnit Test suite for CheCancelEnqueuer class
 * using mocked filter and message publisher.
 */
public class CheCancelEnqueuerSaTestSuite extends TestCase {

    /**
     * Verify that CheCancelEnqueuer does not call the message publisher
     * when a message is rejected by the filter.
     */
    public void testMessageGetsFiltered() throws Exception {
        JavaMapPayloadMessageFilter javaMapPayloadMessageFilter = EasyMock.createMock(JavaMapPayloadMessageFilter.class);
        IJmsMessagePublisher jmsMessagePublisher = EasyMock.createMock(IJmsMessagePublisher.class);
        Map<Serializable, Serializable> eciServiceParam = new HashMap<>();
        Map<String, Object> msgProperties = new HashMap<>();

        // The filter is expected to be called once and rejects the message by returning FALSE.
        EasyMock.expect(javaMapPayloadMessageFilter.apply(EasyMock.anyObject())).andReturn(Boolean.FALSE);
        jmsMessagePublisher.sendMessage(EasyMock.anyObject(String.class),EasyMock.anyObject(),EasyMock.anyObject(MessagePostProcessor.class));
        // Any sendMessage call throws AssertionFailedError, so forwarding a filtered message fails
        // the test; anyTimes lets zero calls pass verify.
        EasyMock.expectLastCall().andThrow(
                new AssertionFailedError("Since the message should get filtered out, throw error if message is getting forwarded")).anyTimes();

        // Expectations only take effect after replay; calls made before it would be recorded as
        // further expectations.
        EasyMock.replay(javaMapPayloadMessageFilter, jmsMessagePublisher);

        IJmsMessageEnqueuer cheCancelEnqueuer = new CheCancelEnqueuer(javaMapPayloadMessageFilter, jmsMessagePublisher);
        cheCancelEnqueuer.enqueue(eciServiceParam, msgProperties);

        // verify fails if the filter's single expected apply call never happened.
        EasyMock.verify(javaMapPayloadMessageFilter, jmsMessagePublisher);
    }

    /**
     * Verify that a CHE Cancel message gets forwarded to the expected JMS EndPoint
     * when it passes through the filter.
     */
    public void testMessageAcceptedByFilter() throws Exception {
        JavaMapPayloadMessageFilter javaMapPayloadMessageFilter = EasyMock.createMock(JavaMapPayloadMessageFilter.class);
        Map<Serializable, Serializable> eciServiceParam = new HashMap<>();

        IJmsMessagePublisher jmsMessagePublisher = EasyMock.createMock(IJmsMessagePublisher.class);
        // Captures the map handed to the filter so the test can check that it equals the payload
        // map.
        Capture<Map<Serializable, Serializable>> captureEciServiceParamForApply = new Capture<>();

        String mockQueueName = "MockQueueName";
        Capture<String> captureJmsQueueName = new Capture<>();

        Map<String, Object> msgProperties = new HashMap<>();
        msgProperties.put("paramDestinationService", "MockParamDestinationService");
        msgProperties.put("JMSXGroupID", "MockCorrelationId");
        // getJmsQueueName prefixes this value, so the expected destination is "a4.MockQueueName".
        msgProperties.put("a4QueueName", mockQueueName);

        EasyMock.expect(javaMapPayloadMessageFilter.apply(EasyMock.capture(captureEciServiceParamForApply))).andReturn(Boolean.TRUE);
        // The payload must reach the publisher equal to the map passed to enqueue, while the queue
        // name is captured for the check below.
        jmsMessagePublisher.sendMessage(EasyMock.capture(captureJmsQueueName), EasyMock.eq(eciServiceParam), EasyMock.anyObject(MessagePostProcessor.class));
        // Exactly one send is allowed; verify fails if none happened, and a second call fails at
        // once.
        EasyMock.expectLastCall().times(1);

        EasyMock.replay(javaMapPayloadMessageFilter, jmsMessagePublisher);

        IJmsMessageEnqueuer cheCancelEnqueuer = new CheCancelEnqueuer(javaMapPayloadMessageFilter, jmsMessagePublisher);
        cheCancelEnqueuer.enqueue(eciServiceParam, msgProperties);

        assertEquals(eciServiceParam, captureEciServiceParamForApply.getValue());
        assertEquals("a4." + mockQueueName, captureJmsQueueName.getValue());

        EasyMock.verify(javaMapPayloadMessageFilter, jmsMessagePublisher);
    }

    /**
     * Tests message properties being null should be able to handle gracefully.
     */
    public void testMessagePropertiesNull() throws Exception {
        JavaMapPayloadMessageFilter javaMapPayloadMessageFilter = EasyMock.createMock(JavaMapPayloadMessageFilter.class);
        Map<Serializable, Serializable> eciServiceParam = new HashMap<>();
        IJmsMessagePublisher jmsMessagePublisher = EasyMock.createMock(IJmsMessagePublisher.class);


        // The filter throws on any call and anyTimes allows zero calls, so the test passes only if
        // enqueue skips filtering when the properties are null.
        EasyMock.expect(javaMapPayloadMessageFilter.apply(EasyMock.anyObject()))
                .andThrow(new AssertionFailedError("apply() should not be invoked")).anyTimes();

        EasyMock.replay(javaMapPayloadMessageFilter, jmsMessagePublisher);

        IJmsMessageEnqueuer cheCancelEnqueuer = new CheCancelEnqueuer(javaMapPayloadMessageFilter, jmsMessagePublisher);
        // The publisher mock has no recorded calls, so any send would also fail the test.
        cheCancelEnqueuer.enqueue(eciServiceParam, null);

        EasyMock.verify(javaMapPayloadMessageFilter, jmsMessagePublisher);
    }
}
