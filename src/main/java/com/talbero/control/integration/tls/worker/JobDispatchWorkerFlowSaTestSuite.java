/*
 * Checks that changing a work assignment's status makes the ECI flows send the matching TLS
 * request to the outbound queue. SENDING gives an add-job order; ABORTED, PENDING_REJECTION and
 * REJECTED give a cancel-job order; PENDING_DISPATCH gives a drive-time request. setUp purges
 * CHEs, enables ECI flows and rebuilds test data, and tearDown releases the listener and disables
 * the flows. Each test registers a queue listener, creates a work assignment and changes its
 * status. It then passes the listener's future to assertGeneratedMessages, which waits for
 * messages, unmarshals the expected request type and checks its fields against the key in _waGkey.
 */
package com.talbero.control.integration.tls.worker;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CancelJobOrderRequest;
import com.talbero.control.beans.tls.DriveTimeRequest;
import com.talbero.control.beans.tls.Job;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.JobsToCancelEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.esb.tls.util.TlsQueues;
import com.talbero.control.integration.JmsConsumer;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import junit.framework.AssertionFailedError;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("FieldAccessedSynchronizedAndUnsynchronized")
public class JobDispatchWorkerFlowSaTestSuite extends BaseTlsWorkerFlowTestCase {
	public JobDispatchWorkerFlowSaTestSuite(String inS) throws Exception {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// Removes CHEs of the ASH, AGV, ASC, QC and ITV kinds inside a yard session, so earlier
		// CHEs of these kinds are gone before test data is rebuilt.
		sessionForYard1111().invokeRunnable(() -> ControlTestUtils.purgeChes(CheKindEnum.ASH, CheKindEnum.AGV,
		                                                                     CheKindEnum.ASC,
		                                                                     CheKindEnum.QC,
		                                                                     CheKindEnum.ITV
		                                   )
		);

		_jmsConsumer = new JmsConsumer();
		AutomationTestUtils.enableEciFlows();
		resetAndCreateTestData();
	}
	
	@Override
	public void tearDown() throws Exception {
		// Releases the outbound-queue listener and turns the ECI flows back off, reversing what
		// setUp did.
		super.tearDown();
		_jmsConsumer.deregisterQueue();
		AutomationTestUtils.disableEciFlows();
	}

	public void testJobDispatchWaStatusSending() throws Exception {
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}
		// The listener is registered before the status change, so the returned future covers the
		// outbound messages that change produces; it is given a count argument of 4.
		Future<List<Message>> future = _jmsConsumer.registerQueueListener(TlsQueues.TLS_OUTBOUND_QUEUE.getValue(), 4);
		_waGkey = createWorkAssignmentWithUnknownStatus();
		updateWaStatus(_waGkey, WaStatusEnum.SENDING);
		assertGeneratedMessages(WaStatusEnum.SENDING, future);

	}

	public void testJobDispatchWaStatusAborted() throws Exception {
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}
		Future<List<Message>> future = _jmsConsumer.registerQueueListener(TlsQueues.TLS_OUTBOUND_QUEUE.getValue(), 4);
		_waGkey = createWorkAssignmentWithUnknownStatus();
		updateWaStatus(_waGkey, WaStatusEnum.ABORTED);
		assertGeneratedMessages(WaStatusEnum.ABORTED, future);

	}

	public void testJobDispatchWaStatusPendingRejection() throws Exception {
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}
		Future<List<Message>> future = _jmsConsumer.registerQueueListener(TlsQueues.TLS_OUTBOUND_QUEUE.getValue(), 4);
		_waGkey = createWorkAssignmentWithUnknownStatus();
		updateWaStatus(_waGkey, WaStatusEnum.PENDING_REJECTION);
		assertGeneratedMessages(WaStatusEnum.PENDING_REJECTION, future);

	}

	public void testJobDispatchWaStatusRejected() throws Exception {
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}
		Future<List<Message>> future = _jmsConsumer.registerQueueListener(TlsQueues.TLS_OUTBOUND_QUEUE.getValue(), 4);
		_waGkey = createWorkAssignmentWithUnknownStatus();
		// REJECTED goes through updateWorkAssignment with a reason text rather than
		// updateWaStatus.
		updateWorkAssignment(_waGkey, WaStatusEnum.REJECTED, "CHE hard-reset by the user");
		assertGeneratedMessages(WaStatusEnum.REJECTED, future);
	}

	public void testJobDispatchWaStatusPendingDispatch() throws Exception {
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}
		Future<List<Message>> future = _jmsConsumer.registerQueueListener(TlsQueues.TLS_OUTBOUND_QUEUE.getValue(), 4);
		// Sets _waGkey itself, from an assignment pre-dispatched onto CHE ASH34, instead of
		// calling createWorkAssignmentWithUnknownStatus.
		createWorkAssignmentForPendingDispatch();
		updateWaStatus(_waGkey, WaStatusEnum.PENDING_DISPATCH);
		assertGeneratedMessages(WaStatusEnum.PENDING_DISPATCH, future);
	}

	private void assertGeneratedMessages(WaStatusEnum inWaStatusEnum, Future<List<Message>> inFuture) throws Exception {
		// Blocks up to 100 seconds for the listener's messages; if nothing arrives in time, get
		// throws and the test fails.
		List<Message> messages = inFuture.get(100, TimeUnit.SECONDS);
		assertNotNull(messages);
		Class expectedRequest = getExpectedRequest(inWaStatusEnum);
		Object request = null;
		// Only payloads naming one of the three request types are unmarshalled. Each such message
		// overwrites request, so the last one decides, and a later one for which getRequest
		// returns null resets it to null.
		for (Message message : messages) {
			// The cast requires every received message to be an ActiveMQ text message.
			String messagePayload = ((ActiveMQTextMessage) message).getText();
			if (messagePayload.contains("AddJobOrderRequest") || messagePayload.contains("CancelJobOrderRequest") ||
					messagePayload.contains("DriveTimeRequest")) {
				request = getRequest(expectedRequest, messagePayload);
			}
		}
		assertNotNull(request);
		// The concrete type picks the field checks; any other type fails the test with its class
		// in the message.
		if (request instanceof AddJobOrderRequest) {
			assertJobOrderRequest((AddJobOrderRequest) request);
		} else if (request instanceof DriveTimeRequest) {
			assertDriveTimeRequest((DriveTimeRequest) request);
		} else if (request instanceof CancelJobOrderRequest) {
			assertCancelJobOrderRequest((CancelJobOrderRequest) request);
		} else {
			fail("Unexpected type of request encountered " + request.getClass());
		}
	}

	private Object getRequest(Class inExpectedRequest, String inMessagePayload) throws JAXBException {
		// The JAXB context is built for the expected class only. The result is returned only when
		// its class equals that class exactly; any other class gives null.
		JAXBContext jaxbContext = JAXBContext.newInstance(inExpectedRequest);
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		Object unMarshalledObject = unmarshaller.unmarshal(new StringReader(inMessagePayload));
		assertNotNull(unMarshalledObject);
		if (unMarshalledObject.getClass().equals(inExpectedRequest)) {
			return inExpectedRequest.cast(unMarshalledObject);
		}
		return null;
	}

	/**
	 * Maps the status to the request class the flow should emit; any other status fails the test
	 * at once with AssertionFailedError.
	 */
	private Class getExpectedRequest(WaStatusEnum inWaStatusEnum) {
		Class expectedRequest;
		if (WaStatusEnum.SENDING.equals(inWaStatusEnum)) {
			expectedRequest = AddJobOrderRequest.class;
		} else if (WaStatusEnum.ABORTED.equals(inWaStatusEnum) ||
				WaStatusEnum.PENDING_REJECTION.equals(inWaStatusEnum) || WaStatusEnum.REJECTED.equals(inWaStatusEnum)) {
			expectedRequest = CancelJobOrderRequest.class;
		} else if (WaStatusEnum.PENDING_DISPATCH.equals(inWaStatusEnum)) {
			expectedRequest = DriveTimeRequest.class;
		} else {
			throw new AssertionFailedError("Unexpected WorkAssignment Status Enum");
		}
		return expectedRequest;
	}

	@Override
	protected LinkedHashMap<Object, Object> createJmsMessage(Serializable inObject) {
		return null;
	}

	/**
	 * Cancel requests carry WA-<key>-CANCEL as request ID and target only job WA-<key> on CHE
	 * ASC23; for key 42 that is WA-42-CANCEL and WA-42.
	 */
	private void assertCancelJobOrderRequest(CancelJobOrderRequest inCancelJobOrderRequest) {
		assertEquals("WA-" + _waGkey + "-CANCEL", inCancelJobOrderRequest.getRequestID());
		assertEquals("ASC23", inCancelJobOrderRequest.getCHEID());
		assertEquals(JobsToCancelEnum.SPECIFIC_JOB, inCancelJobOrderRequest.getCancelType());
		assertEquals("WA-" + _waGkey, inCancelJobOrderRequest.getJobID());
		// The timestamp must be later than one minute before now, which allows for delivery delay
		// while rejecting messages from earlier runs.
		assertTrue(inCancelJobOrderRequest.getTimestamp().toGregorianCalendar().getTime().after(DateUtils.addMinutes(
				ArgoUtils.timeNow(),
				-1
		)));
	}

	private void assertDriveTimeRequest(DriveTimeRequest inDriveTimeRequest) {
		// Drive-time requests use the DT- prefix and query the ASH34 CHE created by
		// createWorkAssignmentForPendingDispatch, with query ID 1.
		assertEquals("DT-" + _waGkey, inDriveTimeRequest.getRequestID());
		assertEquals("ASH34", inDriveTimeRequest.getDriveTimeQuery().get(0).getCHEID());
		assertEquals("1", inDriveTimeRequest.getDriveTimeQuery().get(0).getID());
		assertTrue(inDriveTimeRequest.getTimestamp().toGregorianCalendar().getTime().after(DateUtils.addMinutes(
				ArgoUtils.timeNow(),
				-1
		)));
	}

	private void assertJobOrderRequest(AddJobOrderRequest inAddJobOrderRequest) {
		// For key 42, an add order must have request ID WA-42-ADD and job ID WA-42 with update
		// counter 1. Its job steps must be PICK first, then GROUND.
		assertEquals("WA-" + _waGkey + "-ADD", inAddJobOrderRequest.getRequestID());
		assertEquals("ASC23", inAddJobOrderRequest.getJob().getCHEID());
		JobIdentification job = inAddJobOrderRequest.getJob().getID();
		assertEquals("WA-" + _waGkey, job.getValue());
		assertEquals(1L, job.getUpdateCounter());
		Job.JobSteps jobSteps = inAddJobOrderRequest.getJob().getJobSteps();
		assertEquals(JobTypeEnum.PICK, jobSteps.getJobStep().get(0).getType());
		assertEquals(JobTypeEnum.GROUND, jobSteps.getJobStep().get(1).getType());
		assertTrue(inAddJobOrderRequest.getTimestamp().toGregorianCalendar().getTime().after(DateUtils.addMinutes(
				ArgoUtils.timeNow(),
				-1
		)));
	}

	/**
	 * Runs in a yard session, and throwIfError rethrows any failure. It creates an active ASH34
	 * CHE and a PENDING_DISPATCH work assignment for it. It then loads the carry work instruction
	 * from the inter-block test data and pre-dispatches it onto that assignment, using single
	 * execution order, NONE transfer locations and undefined transfer requests. Finally it records
	 * the assignment key.
	 */
	private void createWorkAssignmentForPendingDispatch() throws Exception {
		sessionForYard1111().invokeRunnable(new PersistenceTemplate.RunnableWithTemplate() {
			@Override
			public void run() throws Exception {
				Che che = ControlTestUtils.initAhtChe("ASH34", CheKindEnum.ASH);
				che.setLifeCycleState(LifeCycleStateEnum.ACTIVE);
				WorkAssignment wa = WorkAssignment.create(che, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
				BasicInterBlockJobTestData basicInterBlockJobTestData = BasicInterBlockJobTestData.getTestData();
				basicInterBlockJobTestData.initYardAndChes();
				basicInterBlockJobTestData.initUnits();
				WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, basicInterBlockJobTestData.getCarryWiGkey());
				BaseControlTestCase.getControlManager().preDispatchUnitMoveToPendingAssignment(wi,
                                                                                   wa,
                                                                                   JobExecutionOrderEnum.SINGLE, true,
																		   TransferLocationEnum.NONE,
																		   QueueServerClass.getUndefinedTransferTypeRequest(),
																		   TransferLocationEnum.NONE,
																		   QueueServerClass.getUndefinedTransferTypeRequest()
				);
				_waGkey = wa.getWorkassignmentGkey();
			}

		}).throwIfError();
	}
	
	private static final Logger LOGGER = Logger.getLogger(JobDispatchWorkerFlowSaTestSuite.class);
	/**
	 * Key of the work assignment under test, shared by the anonymous runnable and the assertion
	 * helpers; every test sets it before its assertions read it.
	 */
	private static long _waGkey = 0;
	/**
	 * Created fresh in each setUp and deregistered in tearDown.
	 */
	private JmsConsumer _jmsConsumer;
}
