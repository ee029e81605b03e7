/*
 * Tests requesting and cancelling additional AHT drive instructions for a work queue, both by
 * calling the control business facade directly and by calling the REST endpoint through a
 * `RestTester`. Each test looks up a work queue inside a yard-1111 session. Its keys go into
 * `AtomicReference` holders so that later steps, outside the lambda, can read them. The test then
 * requests or cancels a quantity and checks the result by counting `ITV_RECEIVE` drive
 * instructions of a given status for that queue. The REST helpers build the queue path, add fixed
 * scope ids and a quantity as query parameters, and assert the HTTP status code.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlBizFacadeImpl;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.rest.beans.ServiceMessage;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.RestTester;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

public class AdditionalAhtRestServiceSaTestSuite extends BaseDispatchAdditionalAhtTestCase {

	protected BlockingQueue<IBusEvent> _eventQueueForCheResetEvent;

	/**
	 * Package scanned by `RestTester` to find the REST resources under test.
	 */
	protected static final String CONTROL_REST_PACKAGE = "com.talbero.control.rest.resources";
	/**
	 * JAXB context path used to unmarshal the XML response body into a `ServiceMessage`.
	 */
	protected static final String CONTROL_REST_BEANS = "com.talbero.control.rest.beans";

	/**
	 * Created only by the REST tests. The `rest*` helpers call `_tester.resource()`, so they work
	 * only after a test has set this field up.
	 */
	private RestTester _tester;
	/**
	 * Guards `oneTimeSetup` so that it runs at most once for this instance, after the base class
	 * setup.
	 */
	private boolean _initialized;

	public AdditionalAhtRestServiceSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	public void setUp() throws java.lang.Exception {
		// The base setup must run before `oneTimeSetup`, which depends on it; the log level is
		// then reset on every call.
		super.setUp();
		if (!_initialized) {
			oneTimeSetup();
			_initialized = true;
		}
		LogUtils.setLogLevel(ControlRestServices.class, Level.INFO);

	}

	/**
	 * A null queue key must give the `WQ_NOT_FOUND_GKEY_PKEY` error. The facade is built directly
	 * with a nice mock user context, so no real context or session is needed.
	 */
	public void testRequestAdditionalAhtNullWqGkeyPkey() {
		UserContext uc = EasyMock.createNiceMock(UserContext.class);

		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		ControlBizFacadeImpl controlBizFacade = new ControlBizFacadeImpl();
		controlBizFacade.requestAdditionalAhtForWorkQueue(uc, mc, null, 1);

		assertResponseFailed("Expecting an error", mc, ControlPropertyKeys.WQ_NOT_FOUND_GKEY_PKEY);
	}

	/**
	 * Checks that both the gkey and the pkey identify the queue and that requested quantities add
	 * up: 0 planned, then 1 after requesting 1 by gkey, then 6 after requesting 5 by pkey.
	 */
	public void testRequestAdditionalAhtSuccess() {
		AtomicReference<Long> wqGkey = new AtomicReference();
		AtomicReference<Long> wqPkey = new AtomicReference();

		assertFalse(sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = findWorkQueue("WQ101_3");
			wqGkey.set(wq.getWqGkey());
			wqPkey.set(wq.getWqPkey());
		}).hasError());

		assertPlannedDiCountForWq(wqGkey.get(), 0);

		requestAdditionalAhtForWq(wqGkey.get(), 1);

		assertPlannedDiCountForWq(wqGkey.get(), 1);

		requestAdditionalAhtForWq(wqPkey.get(), 5);
		assertPlannedDiCountForWq(wqGkey.get(), 6);
	}

	/**
	 * Traces the undispatched cancel. Cancelling 5 on an empty queue gives no error and changes
	 * nothing. After requesting 5, cancelling 3 by pkey leaves 2 planned and 3 cancelled.
	 * Cancelling 3 more leaves 0 planned and 5 cancelled, so the cancel stops at the number still
	 * planned.
	 */
	public void testCancelUndispatchedAdditionalAhtSuccess() {
		AtomicReference<Long> wqGkey = new AtomicReference();
		AtomicReference<Long> wqPkey = new AtomicReference();

		assertFalse(sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = findWorkQueue("WQ101_2");
			wqGkey.set(wq.getWqGkey());
			wqPkey.set(wq.getWqPkey());
		}).hasError());

		assertPlannedDiCountForWq(wqGkey.get(), 0);

		cancelAdditionalAhtForWq(wqGkey.get(), 5);

		assertPlannedDiCountForWq(wqGkey.get(), 0);
		assertCancelledDiCountForWq(wqGkey.get(), 0);

		requestAdditionalAhtForWq(wqGkey.get(), 5);

		assertPlannedDiCountForWq(wqGkey.get(), 5);
		assertCancelledDiCountForWq(wqGkey.get(), 0);

		cancelAdditionalAhtForWq(wqPkey.get(), 3);

		assertPlannedDiCountForWq(wqGkey.get(), 2);
		assertCancelledDiCountForWq(wqGkey.get(), 3);

		cancelAdditionalAhtForWq(wqGkey.get(), 3);

		assertPlannedDiCountForWq(wqGkey.get(), 0);
		assertCancelledDiCountForWq(wqGkey.get(), 5);
	}

	/**
	 * Builds four planned drive instructions, each dispatched to its own vehicle with a different
	 * work assignment status, and ties `wa3` to a work instruction. It then checks which
	 * assignments the finder offers for cancelling and which one each dispatched cancel picks.
	 */
	public void testCancelDispatchedAdditionalAhtSuccess() {
		AtomicReference<Long> wqGkey = new AtomicReference();
		AtomicReference<Long> wa1Gkey = new AtomicReference();
		AtomicReference<Long> wa2Gkey = new AtomicReference();
		AtomicReference<Long> wa3Gkey = new AtomicReference();
		AtomicReference<Long> wa4Gkey = new AtomicReference();

		assertFalse(sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = findWorkQueue("WQ101_1");
			WorkInstruction wi1 = createWorkInstruction("WQ101_1");

			DriveInstruction di1 = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
			DriveInstruction di2 = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
			DriveInstruction di3 = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
			DriveInstruction di4 = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);

			WorkAssignment wa1 = dispatchDiToChe(di1, "AGV01", WaStatusEnum.UNKNOWN);
			WorkAssignment wa2 = dispatchDiToChe(di2, "AGV02", WaStatusEnum.ACCEPTED);
			WorkAssignment wa3 = dispatchDiToChe(di3, "AGV03", WaStatusEnum.ACCEPTED);
			wi1.updateWiItvWorkAssignment(wa3);
			WorkAssignment wa4 = dispatchDiToChe(di4, "AGV04", WaStatusEnum.PENDING_DISPATCH);

			wqGkey.set(wq.getWqGkey());

			wa1Gkey.set(wa1.getWorkassignmentGkey());
			wa2Gkey.set(wa2.getWorkassignmentGkey());
			wa3Gkey.set(wa3.getWorkassignmentGkey());
			wa4Gkey.set(wa4.getWorkassignmentGkey());

		}).hasError());

		// Per these expectations, `wa3` (linked to the work instruction) and `wa4`
		// (`PENDING_DISPATCH`) are never returned. A quantity of 0 or 3 returns `wa1` and `wa2`,
		// and a quantity of 1 returns only `wa2`.
		assertActiveItvWaForItvReceiveDi(wqGkey.get(), 0, wa1Gkey.get(), wa2Gkey.get());
		assertActiveItvWaForItvReceiveDi(wqGkey.get(), 1, wa2Gkey.get());
		assertActiveItvWaForItvReceiveDi(wqGkey.get(), 3, wa1Gkey.get(), wa2Gkey.get());

		// The event queue is fetched before the cancel so that the CHE reset event raised by the
		// cancel can be found in it.
		BlockingQueue<IBusEvent> eventQueueForCheResetEventWa2 = getEventQueueForCheResetEvent();
		cancelDispatchedAdditionalAhtForWq(wqGkey.get(), 1);
		assertCancelRequestedForWa(eventQueueForCheResetEventWa2, wa2Gkey.get());


		// Make the work assignment "PENDING_REJECTION" and ensure that the service ignores it
		sessionForYard1111().invokeRunnable(() -> {
			// Runs in its own session so that the status change is visible to the next facade
			// call.
			WorkAssignment wa2 = WorkAssignment.hydrate(wa2Gkey.get());
			wa2.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
		});

		// Now wa1's di will be cancelled
		BlockingQueue<IBusEvent> eventQueueForCheResetEventWa1 = getEventQueueForCheResetEvent();
		// With `wa2` now `PENDING_REJECTION`, a cancel of 1 is expected to pick `wa1` instead.
		cancelDispatchedAdditionalAhtForWq(wqGkey.get(), 1);
		assertCancelRequestedForWa(eventQueueForCheResetEventWa1, wa1Gkey.get());
	}

	/**
	 * Same flow as the facade request test, but over REST with an OK status expected: 0, then 1,
	 * then 4 planned.
	 */
	public void testRestRequestAdditionAht() throws Exception {
		_tester = new RestTester(CONTROL_REST_PACKAGE);
		_tester.setUp();

		AtomicReference<Long> wqGkey = new AtomicReference();

		assertFalse(sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = findWorkQueue("WQ101_3");
			wqGkey.set(wq.getWqGkey());
		}).hasError());

		assertPlannedDiCountForWq(wqGkey.get(), 0);
		restRequestAdditionalAhtForWq(String.valueOf(wqGkey.get()), String.valueOf(1), Response.Status.OK.getStatusCode());
		assertPlannedDiCountForWq(wqGkey.get(), 1);
		restRequestAdditionalAhtForWq(String.valueOf(wqGkey.get()), String.valueOf(3), Response.Status.OK.getStatusCode());
		assertPlannedDiCountForWq(wqGkey.get(), 4);
	}

	/**
	 * An empty key makes the path `queue//ahtRequest`, which is expected to give 404. A
	 * non-numeric key, or a missing, empty, non-numeric or negative quantity, is expected to give
	 * 400.
	 */
	public void testRestRequestAdditionAhtInvalidData() throws Exception {
		_tester = new RestTester(CONTROL_REST_PACKAGE);
		_tester.setUp();

		AtomicReference<String> wqGkeyStr = new AtomicReference();

		assertFalse(sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = findWorkQueue("WQ101_3");
			wqGkeyStr.set(String.valueOf(wq.getWqGkey()));
		}).hasError());

		restRequestAdditionalAhtForWq("", "10", Response.Status.NOT_FOUND.getStatusCode());
		restRequestAdditionalAhtForWq("WQ101_3", "10", Response.Status.BAD_REQUEST.getStatusCode());
		restRequestAdditionalAhtForWq(wqGkeyStr.get(), null, Response.Status.BAD_REQUEST.getStatusCode());
		restRequestAdditionalAhtForWq(wqGkeyStr.get(), "", Response.Status.BAD_REQUEST.getStatusCode());
		restRequestAdditionalAhtForWq(wqGkeyStr.get(), "ONE", Response.Status.BAD_REQUEST.getStatusCode());
		restRequestAdditionalAhtForWq(wqGkeyStr.get(), "-10", Response.Status.BAD_REQUEST.getStatusCode());
	}

	/**
	 * The same invalid inputs as the request test, sent as an undispatched cancel, with the same
	 * 404 and 400 expectations.
	 */
	public void testRestCancelAdditionAhtInvalidData() throws Exception {
		_tester = new RestTester(CONTROL_REST_PACKAGE);
		_tester.setUp();

		AtomicReference<String> wqGkeyStr = new AtomicReference();

		assertFalse(sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = findWorkQueue("WQ101_3");
			wqGkeyStr.set(String.valueOf(wq.getWqGkey()));
		}).hasError());

		restCancelUndispatchedAdditionalAhtForWq("", "10", Response.Status.NOT_FOUND.getStatusCode());
		restCancelUndispatchedAdditionalAhtForWq("WQ101_3", "10", Response.Status.BAD_REQUEST.getStatusCode());
		restCancelUndispatchedAdditionalAhtForWq(wqGkeyStr.get(), null, Response.Status.BAD_REQUEST.getStatusCode());
		restCancelUndispatchedAdditionalAhtForWq(wqGkeyStr.get(), "", Response.Status.BAD_REQUEST.getStatusCode());
		restCancelUndispatchedAdditionalAhtForWq(wqGkeyStr.get(), "TEN", Response.Status.BAD_REQUEST.getStatusCode());
		restCancelUndispatchedAdditionalAhtForWq(wqGkeyStr.get(), "-1", Response.Status.BAD_REQUEST.getStatusCode());
	}

	/**
	 * Cancelling 4 when only 3 are planned still returns OK. It cancels the 3, so the cancelled
	 * count grows from 1 to 4 and nothing stays planned.
	 */
	public void testRestCancelAdditionAht() throws Exception {
		_tester = new RestTester(CONTROL_REST_PACKAGE);
		_tester.setUp();

		AtomicReference<Long> wqGkey = new AtomicReference();

		assertFalse(sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = findWorkQueue("WQ101_3");
			wqGkey.set(wq.getWqGkey());
		}).hasError());

		assertPlannedDiCountForWq(wqGkey.get(), 0);
		assertCancelledDiCountForWq(wqGkey.get(), 0);

		requestAdditionalAhtForWq(wqGkey.get(), 1);
		restCancelUndispatchedAdditionalAhtForWq(String.valueOf(wqGkey.get()), String.valueOf(1), Response.Status.OK.getStatusCode());

		assertPlannedDiCountForWq(wqGkey.get(), 0);
		assertCancelledDiCountForWq(wqGkey.get(), 1);

		requestAdditionalAhtForWq(wqGkey.get(), 3);
		restCancelUndispatchedAdditionalAhtForWq(String.valueOf(wqGkey.get()), String.valueOf(4), Response.Status.OK.getStatusCode());

		assertPlannedDiCountForWq(wqGkey.get(), 0);
		assertCancelledDiCountForWq(wqGkey.get(), 4);
	}


	/**
	 * `replace` binds to the second literal, which holds the placeholder, before the
	 * concatenation. The result is `controlRestServices/queue/<key>/ahtRequest`.
	 */
	private void restRequestAdditionalAhtForWq(String inWqGkey, String inQty, int inExpectedResponseCode) {
		String request = "controlRestServices/" + "queue/{wqId}/ahtRequest"
				.replace("{wqId}", String.valueOf(inWqGkey));

		WebResource webr = _tester.resource().path(request);
		MultivaluedMap formData = getQueryParams(inQty);

		assertNotNull(webr);
		ClientResponse response = null;
		try {
			response = webr
					.queryParams(formData)
					.accept(MediaType.APPLICATION_XML)
					.header("x-user-id", "admin")
					.post(ClientResponse.class);

			// On success the body is also parsed as a `ServiceMessage`, so responses are expected
			// to carry one.
			assertEquals("Expecting a response code ", inExpectedResponseCode, response.getStatus());
			extractServiceMessage(response);
		} catch (Exception e) {
			assertNotNull(response);
			LOGGER.error("WebResource=" + webr + " ##Exception " + Arrays.toString(e.getStackTrace()));
			assertEquals("Expecting the response code ", inExpectedResponseCode, response.getStatus());
		}
	}

	/**
	 * Reads the whole entity as a string and unmarshals it with a JAXB context built from the
	 * beans package. The cast fails if the root element maps to another type.
	 */
	private static ServiceMessage extractServiceMessage(ClientResponse inResponse) throws JAXBException {
		String xmlResponse = inResponse.getEntity(String.class);

		JAXBContext jaxbContext = JAXBContext.newInstance(CONTROL_REST_BEANS);
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

		ServiceMessage sm = (ServiceMessage) unmarshaller.unmarshal(new StringReader(xmlResponse));
		assertNotNull("Expecting a service message in the response", sm);
		return sm;
	}

	@NotNull
	private static MultivaluedMap getQueryParams(String inQty) {
		MultivaluedMap formData = new MultivaluedMapImpl();

		formData.add("operatorId", "OPR1");
		formData.add("complexId", "CPX11");
		formData.add("facilityId", "FCY111");
		formData.add("yardId", "YRD1111");
		formData.add("quantity", inQty);
		return formData;
	}

	/**
	 * Cancels through the REST endpoint with `dispatchState=undispatched`.
	 */
	private void restCancelUndispatchedAdditionalAhtForWq(String inWqGkey, String inQty, int inExpectedResponseCode) {
		restCancelAdditionalAhtForWq(inWqGkey, inQty, "undispatched", inExpectedResponseCode);
	}

	/**
	 * Cancels through the REST endpoint with `dispatchState=dispatched`.
	 */
	private void restCancelDispatchedAdditionalAhtForWq(String inWqGkey, String inQty, int inExpectedResponseCode) {
		restCancelAdditionalAhtForWq(inWqGkey, inQty, "dispatched", inExpectedResponseCode);
	}

	/**
	 * Uses the same path as the request but with DELETE and an extra `dispatchState` parameter.
	 * Unlike the POST helper, it does not parse the response body.
	 */
	private void restCancelAdditionalAhtForWq(String inWqGkey, String inQty, String inDispatchState, int inExpectedResponseCode) {
		String request = "controlRestServices/" + "queue/{wqId}/ahtRequest"
				.replace("{wqId}", String.valueOf(inWqGkey));

		WebResource webr = _tester.resource().path(request);
		MultivaluedMap formData = getQueryParams(inQty);
		formData.add("dispatchState", inDispatchState);

		assertNotNull(webr);
		ClientResponse response = null;
		try {
			response = webr
					.queryParams(formData)
					.accept(MediaType.APPLICATION_XML)
					.header("x-user-id", "admin")
					.delete(ClientResponse.class);

			assertEquals("Expecting a response code ", inExpectedResponseCode, response.getStatus());
		} catch (Exception e) {
			assertNotNull(response);
			LOGGER.error("WebResource=" + webr + " ##Exception " + Arrays.toString(e.getStackTrace()));
			assertEquals("Expecting the response code ", inExpectedResponseCode, response.getStatus());
		}
	}

	/**
	 * Opens a Hibernate session at yard 1111 around the finder call. Equal sizes plus
	 * `containsAll` means the returned gkeys match the expected ones, as long as neither list has
	 * duplicates.
	 */
	private void assertActiveItvWaForItvReceiveDi(Long inWqGkey, int inFetchQty, Long... inExpectedWaGkeys) {
		startHibernateAtYard1111();

		List<WorkAssignment> workAssignments = getControlFinder().findActiveWaWithItvReceiveDiToCancel(inWqGkey, inFetchQty);

		List<Long> waGkeys = workAssignments.stream().map(wa -> wa.getWorkassignmentGkey()).collect(Collectors.toList());
		List<Long> expectedWaGkeys = Arrays.asList(inExpectedWaGkeys);

		assertEquals("Expecting the finder to return ", expectedWaGkeys.size(), workAssignments.size());
		assertTrue("Expecting to find all the work assignments", expectedWaGkeys.containsAll(waGkeys));

		endHibernate();
	}

	/**
	 * Checks only that no error was collected. The request and dispatched-cancel helpers also
	 * check for their response message key.
	 */
	private void cancelAdditionalAhtForWq(Long inWqGkey, int inQty) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		getControlBizFacade().cancelUndispatchedAdditionalAhtForWorkQueue(getTestUserContextAtYrd1111(), mc, inWqGkey, inQty);

		assertFalse("The message collector should not have any errors", mc.hasError());
	}

	/**
	 * Besides having no errors, the collector must hold `CANCEL_AHT_RESPONSE`.
	 */
	private void cancelDispatchedAdditionalAhtForWq(Long inWqGkey, int inQty) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		getControlBizFacade().cancelDispatchedAdditionalAhtForWorkQueue(getTestUserContextAtYrd1111(), mc, inWqGkey, inQty);

		assertFalse("The message collector should not have any errors", mc.hasError());
		assertTrue("Message collector should contain ", mc.containsMessage(ControlPropertyKeys.CANCEL_AHT_RESPONSE));
	}

	/**
	 * Besides having no errors, the collector must hold `REQUEST_AHT_RESPONSE`.
	 */
	private void requestAdditionalAhtForWq(Long inWqGkey, int inQty) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		getControlBizFacade().requestAdditionalAhtForWorkQueue(getTestUserContextAtYrd1111(), mc, inWqGkey, inQty);

		assertFalse("The message collector should not have any errors", mc.hasError());
		assertTrue("Message collector should contain ", mc.containsMessage(ControlPropertyKeys.REQUEST_AHT_RESPONSE));
	}

	private void assertPlannedDiCountForWq(Long inWqGkey, int inExpectedCount) {
		assertDiCountForWq(inWqGkey, DriveInstructionStatusEnum.PLANNED, inExpectedCount);
	}

	private void assertCancelledDiCountForWq(Long inWqGkey, int inExpectedCount) {
		assertDiCountForWq(inWqGkey, DriveInstructionStatusEnum.CANCELED, inExpectedCount);
	}

	/**
	 * Counts only `ITV_RECEIVE` drive instructions for the queue with the given status, so drive
	 * instructions of other types or queues never change the result. The count assertion runs
	 * inside the yard session, and the outer check requires the session to report no error.
	 */
	private void assertDiCountForWq(Long inWqGkey, DriveInstructionStatusEnum inStatusEnum, int inExpectedCount) {
		assertFalse(sessionForYard1111().invokeRunnable(() -> {
			WorkQueue.hydrate(inWqGkey);

			DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction")
					.addDqPredicate(PredicateFactory.eq(ControlField.DI_STATUS, inStatusEnum))
					.addDqPredicate(PredicateFactory.eq(ControlField.DI_TYPE, DriveInstructionTypeEnum.ITV_RECEIVE))
					.addDqPredicate(PredicateFactory.eq(ControlField.DI_WORK_QUEUE_GKEY, inWqGkey));

			int count = HibernateApi.getInstance().findCountByDomainQuery(dq);

			assertEquals("Expecting the count of drive instruction for work queue to be", inExpectedCount, count);
		}).hasError());
	}

	/**
	 * Used by the REST helpers to log the stack trace of an exception before comparing the status
	 * code.
	 */
	private static final Logger LOGGER = Logger.getLogger(AdditionalAhtRestServiceSaTestSuite.class);
}
