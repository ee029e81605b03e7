/*
 * Tests that TLS job events published to the container-reference queue raise ECI_ASC_ORDER_ENTERED
 * bus events for the work assignments they name. setUp rebuilds data, clears the key list and
 * registers that event. Each publishing test creates assignments and builds one QUEUED JobEvent
 * per assignment, then publishes them through createJmsMessage. It checks that every resulting
 * event names one of the created keys and this adapter. Tests return early without asserting when
 * the helper reports the adapter type as not configured.
 */
package com.talbero.control.integration.tls.worker;

import com.talbero.argo.ArgoField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.JobEvent;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.JobInformation;
import com.talbero.control.beans.tls.JobStatusEnum;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.framework.events.eventbus.AbstractBusEvent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

public class JobEventWorkerFlowSaTestSuite extends BaseTlsWorkerFlowTestCase {
	public JobEventWorkerFlowSaTestSuite(String inS) throws Exception {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		resetAndCreateTestData();
		_waGkeyList = new ArrayList<>();
		Set<String> event = Collections.singleton("ECI_ASC_ORDER_ENTERED");
		createEvents(event);
	}

	@Override
	protected String getQueueName() {
		return EciQueues.TLS_CONTAINER_REF_QUEUE.getValue();
	}

	public void testEmptyJobEvent() throws Exception {
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}
		// Nothing is published, so requesting one event must throw BizFailure; reaching fail means
		// an order-entered event appeared without any job event.
		getEventBusTestReceiver().setCount(1);
		try {
			getEventBusTestReceiver().getBusEvents();
			fail("Exception was not caught, so event bus contained ECI_ASC_ORDER_ENTERED event");
		} catch (BizFailure ex) {
			LOGGER.info("Exception caught, so event bus did not contain ECI_ASC_ORDER_ENTERED event");
		}
	}

	public void testSingleJobEvent() throws Exception {

		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}
		createJmsMessagesAndAssertBusEvents(1);
	}

	public void testMultipleJobEvents() throws Exception {
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}
		createJmsMessagesAndAssertBusEvents(2);
	}

	private void createJmsMessagesAndAssertBusEvents(int inCount) throws Exception {
		List<Serializable> jobEventList = new ArrayList<>();
		for (int i = 0; i < inCount; i++) {
			// Each assignment is created inside a yard session, and throwIfError rethrows any
			// failure. get(i) below relies on the list being empty when the loop starts.
			sessionForYard1111().invokeRunnable(() -> _waGkeyList.add(createWorkAssignmentWithUnknownStatus())).throwIfError();
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(new Date());
			// The current time is converted to the XML calendar type that the JobEvent timestamp
			// takes.
			XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
			JobInformation jobInformation = new JobInformation();
			jobInformation.setCHEID("ASC23456");
			jobInformation.setStatus(JobStatusEnum.QUEUED);
			JobIdentification jobIdentification = new JobIdentification();
			jobIdentification.setUpdateCounter(0L);
			// Key 42 gives job ID WA-42 with update counter 0, and the resulting bus event is then
			// expected to carry key 42.
			jobIdentification.setValue("WA-" + _waGkeyList.get(i));
			jobInformation.setJobID(jobIdentification);
			JobEvent jobEvent = new JobEvent();
			jobEvent.setTimestamp(calendar);
			jobEvent.setJobInformation(jobInformation);
			jobEventList.add(jobEvent);
		}
		// All events go out in one publish call, and the returned list is checked event by event
		// below.
		List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(jobEventList, 1);
		assertNotNull(payload);
		for (AbstractBusEvent busEvent : payload) {
			assert (busEvent instanceof BaseBusEvent);
			BaseBusEvent baseBusEvent = (BaseBusEvent) busEvent;
			assertEquals("WorkAssignment", baseBusEvent.getPrimaryEntityName());
			assertEquals(ArgoField.WORKASSIGNMENT_GKEY, baseBusEvent.getPrimaryKeyField());
			// Only key membership and adapter ID are checked here, not event order, problem code
			// or detail.
			assertTrue(_waGkeyList.contains((Long) baseBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY)));
			assertEquals(getEciAdapterId(), baseBusEvent.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));
		}
	}

	@Override
	protected LinkedHashMap<Object, Object> createJmsMessage(Serializable inObject) {
		// Builds the map body for a published message: the adapter ID, message type tls_request,
		// and the job event under tls_request_message.
		LinkedHashMap<Object, Object> object = new LinkedHashMap<>();
		object.put("eciAdapterId", getEciAdapterId());
		object.put("ECIMESSAGETYPE", "tls_request");
		object.put("tls_request_message", inObject);
		return object;
	}

	public static final Logger LOGGER = Logger.getLogger(JobEventWorkerFlowSaTestSuite.class);

	/**
	 * Static, but replaced in each setUp, so keys from one test never leak into the next.
	 */
	private static List<Long> _waGkeyList;
}
