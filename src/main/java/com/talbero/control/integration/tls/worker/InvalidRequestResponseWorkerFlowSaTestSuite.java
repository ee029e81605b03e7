/*
 * Tests that invalid-request responses on the TLS work-assignment queue raise
 * ECI_ASC_ORDER_ABORTED bus events. setUp rebuilds test data, clears the shared key list and
 * registers that event. Each publishing test then creates work assignments and builds one
 * InvalidRequestResponse per assignment. It wraps them through createJmsMessage, publishes them
 * and checks the resulting events. Each test returns early, asserting nothing, when the helper
 * reports the adapter type as not configured.
 */
package com.talbero.control.integration.tls.worker;

import com.talbero.argo.ArgoField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.ErrorGeneric;
import com.talbero.control.beans.tls.InvalidRequestResponse;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.framework.events.eventbus.AbstractBusEvent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class InvalidRequestResponseWorkerFlowSaTestSuite extends BaseTlsWorkerFlowTestCase {
	public InvalidRequestResponseWorkerFlowSaTestSuite(String inS) throws Exception {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		resetAndCreateTestData();
		_waGkeyList = new ArrayList<>();
		Set<String> event = Collections.singleton("ECI_ASC_ORDER_ABORTED");
		createEvents(event);
	}

	@Override
	protected String getQueueName() {
		return EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue();
	}

	public void testWhenInvalidRequestResponseIsEmpty() throws Exception {
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}
		// No message is published, so asking the receiver for one event must throw BizFailure;
		// reaching fail means an abort event appeared anyway.
		getEventBusTestReceiver().setCount(1);
		try {
			getEventBusTestReceiver().getBusEvents();
			fail("Exception was not caught, so event bus contained ECI_ASC_ORDER_ABORTED event");
		} catch (BizFailure ex) {
			LOGGER.info("Exception caught, so event bus did not contain ECI_ASC_ORDER_ABORTED event");
		}
	}

	public void testSingleInvalidRequestResponse() throws Exception {
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}
		createJmsMessagesAndAssertBusEvent(1);
	}

	public void testMultipleInvalidRequestResponse() throws Exception {
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}
		createJmsMessagesAndAssertBusEvent(2);
	}

	/**
	 * Builds inCount responses, each naming a freshly created work assignment in its request ID; a
	 * key of 42 gives WA-42-ADD. The whole list goes out in one publish call. Every returned event
	 * must name one of these keys, carry problem code ECI_UNRECOGNIZED and use the error text as
	 * problem detail.
	 */
	private void createJmsMessagesAndAssertBusEvent(int inCount) throws Exception {
		List<Serializable> invalidRequestResponseList = new ArrayList<>();
		for (int i = 0; i < inCount; i++) {
			_waGkeyList.add(createWorkAssignmentWithUnknownStatus());
			ErrorGeneric errorBase = new ErrorGeneric();
			errorBase.setMessage("ErrorMessage");
			InvalidRequestResponse invalidRequestResponse = new InvalidRequestResponse();
			invalidRequestResponse.setError(errorBase);
			// get(i) returns the key added just above only because setUp leaves the list empty
			// before this loop runs.
			invalidRequestResponse.setRequestID("WA-" + _waGkeyList.get(i) + "-ADD");
			invalidRequestResponseList.add(invalidRequestResponse);
		}
		List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(invalidRequestResponseList, 1);
		assertNotNull(payload);
		for (AbstractBusEvent busEvent : payload) {
			// A Java assert runs only when assertions are enabled; otherwise a different event
			// type shows up as a ClassCastException on the next line.
			assert (busEvent instanceof BaseBusEvent);
			BaseBusEvent baseBusEvent = (BaseBusEvent) busEvent;
			assertEquals("WorkAssignment", baseBusEvent.getPrimaryEntityName());
			assertEquals(ArgoField.WORKASSIGNMENT_GKEY, baseBusEvent.getPrimaryKeyField());
			// Checked by membership rather than position, so the test does not depend on the order
			// of the returned events.
			assertTrue(_waGkeyList.contains((Long) baseBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY)));
			assertEquals("ECI_UNRECOGNIZED", baseBusEvent.getFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_CODE));
			assertEquals(getEciAdapterId(), baseBusEvent.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));
			assertEquals("ErrorMessage", baseBusEvent.getFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL));
		}
	}

	@Override
	protected LinkedHashMap<Object, Object> createJmsMessage(Serializable inObject) {
		LinkedHashMap<Object, Object> object = new LinkedHashMap<>();
		object.put("eciAdapterId", getEciAdapterId());
		object.put("ECIMESSAGETYPE", "tls_request");
		object.put("tls_request_message", inObject);
		return object;
	}

	public static final Logger LOGGER = Logger.getLogger(InvalidRequestResponseWorkerFlowSaTestSuite.class);
	/**
	 * Static, but replaced in every setUp, so each test starts with an empty list.
	 */
	private static List<Long> _waGkeyList;
}
