/*
 * Unit tests for TransactionAwareJmsMessageEnqueuer that swap the publisher for an EasyMock mock,
 * so no bean lookup or real send happens. One test checks the accept-all filter. The other
 * captures the queue name handed to the publisher and checks its "a4." prefix.
 */
package com.talbero.control.esb;

import com.talbero.control.esb.api.IJmsMessageEnqueuer;
import com.talbero.control.esb.api.IJmsMessagePublisher;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.springframework.jms.core.MessagePostProcessor;

/**
 * UnitTests for the TransactionAwareJmsMessageEnqueuer class.
 */
public class TransactionAwareJmsMessageEnqueuerSaTestSuite extends TestCase {

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Tests for each filter

	public void testFilterAlwaysReturnsTrue() {
		final TransactionAwareJmsMessageEnqueuer messageEnqueuer = new TransactionAwareJmsMessageEnqueuer(EasyMock.createMock(IJmsMessagePublisher.class));
		// An empty map is enough here because the filter ignores its input.
		assertTrue(((Boolean) messageEnqueuer.getFilter().apply(Collections.emptyMap())).booleanValue());
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// General tests

	@SuppressWarnings("unchecked")
	public void testMessageAcceptedByFilter() throws Exception {
		final String mockQueueName = "MockQueueName";

		final Capture<String> captureJmsQueueName = new Capture<>();

		final Map<String, Object> msgProperties = new HashMap<>();
		msgProperties.put("paramDestinationService", "MockParamDestinationService");
		msgProperties.put("JMSXGroupID", "MockCorrelationId");
		// No "txAware" entry is given; only "a4QueueName" bears on the queue-name assertion below.
		msgProperties.put("a4QueueName", mockQueueName);

		final IJmsMessagePublisher jmsMessagePublisher = EasyMock.createMock(IJmsMessagePublisher.class);
		final Map<Serializable, Serializable> eciServiceParam = new HashMap<>();
		// Expects exactly one send whose payload equals the empty map and whose queue name is
		// captured; any post-processor is accepted.
		jmsMessagePublisher.sendMessage(EasyMock.capture(captureJmsQueueName), EasyMock.eq(eciServiceParam), (MessagePostProcessor) EasyMock.anyObject());
		EasyMock.expectLastCall().times(1);

		EasyMock.replay(jmsMessagePublisher);

		final IJmsMessageEnqueuer messageEnqueuer = new TransactionAwareJmsMessageEnqueuer(jmsMessagePublisher);
		messageEnqueuer.enqueue(eciServiceParam, msgProperties);

		// The capture only holds a value if the mock's send was actually called during enqueue.
		assertEquals("a4." + mockQueueName, captureJmsQueueName.getValue());

		// Fails if the expected single send did not happen.
		EasyMock.verify(jmsMessagePublisher);
	}
}
