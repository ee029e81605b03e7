/*
 * Manual developer checks of the TLS ECI adapter "tls1". Each test sets up the TLS emulation
 * helper for that adapter and waits for the CONTROL ESB context. One test sends a request straight
 * to the TLS send flow. Two others dispatch a carry work instruction and then sleep so a developer
 * can check the JMS out queue by hand. The last test waits for the TLS receive component's payload
 * and for five ASC bus events. setUp builds a fresh helper for each test and raises log levels,
 * tearDown drops the helper, and every data step runs inside its own Hibernate session at yard
 * 1111.
 */
package com.talbero.control.eci.tls;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.tls.emulation.TlsEmulationTestHelper;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

/**
 * Developer sanity check tests
 */
// TODO does ExpectedCassMessage apply to tls?
// TODO does updating ScopedBizUnit apply to tls?
@SuppressWarnings("ConstantConditions")
public class TlsAdapterManualTestSuite extends BaseControlTestCase {
	/**
	 * The test name goes to the base test case; the emulation helper is created in setUp, not
	 * here.
	 */
	public TlsAdapterManualTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Sends an order request to the TLS adapter; the result is only logged.
	 */
	public void testOrderInsertion() throws BizViolation, TimeoutException, InterruptedException {
		// assume
		_tlsEmulationTestHelper.setUp(TlsEciAdapter.class, getName(), TLS_1);
		// The order is sent through a CONTROL ESB endpoint, so that context must have started
		// before the send.
		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

		// Nothing about the reply is checked; the test passes unless sending throws.
		assertCanPlaceAnOrder(TLS_1);
	}

	public void testOrderCreationEvent() throws TimeoutException, InterruptedException, BizViolation {
		// assume
		_tlsEmulationTestHelper.setUp(TlsEciAdapter.class, getName(), TLS_1);
		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

		// Starts the emulation ESB context so there is a TLS side for the dispatched order to
		// reach.
		_tlsEmulationTestHelper.startStandardTlsEmulationEsbContext();

		// resetTestData opens and closes its own Hibernate session, so it runs before the session
		// of the act step.
		BasicIntraBlockJobTestData basicIntraBlockJobTestData = resetTestData();

		// act
		startHibernateAtYard1111();
		basicIntraBlockJobTestData.dispatchCarryWi();
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "order placed; please manually confirm TLS event generated in JMS queue");
		// Waits 30 seconds only to give the developer time to look at the queue.
		Thread.sleep(30000);

		// assert
		// there is nothing to assert; we wait for a time to allow the developer time to verify the TLS event in the JMS
		// out queue via the web UI
		assertTrue(true);
	}

	public void testOrderCreationEvent0() throws TimeoutException, InterruptedException, BizViolation {

		// Only this test loads the system automation services, and it does so before the helper is
		// set up.
		AutomationTestUtils.loadSystemAutomationServices();

		// assume
		_tlsEmulationTestHelper.setUp(TlsEciAdapter.class, getName(), TLS_1);
		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

		_tlsEmulationTestHelper.startStandardTlsEmulationEsbContext();

		// Load the test data spreadsheet into the test database
		startHibernateAtYard1111();
		// The worksheet is named after the test, giving for example
		// testdata/excel/eci/TlsAdapterManualTestSuite/testOrderCreationEvent0.xlsx.
		loadTestData();
		endHibernate();

		startHibernateAtYard1111();
		// The first matching work instruction is dispatched, so the worksheet must yield at least
		// one, which the two asserts check.
		Serializable[] workInstructionGkeys = AutoDbEcsTestMethods.getWiGkeysMatchingDqPredicate();
		assertNotNull(workInstructionGkeys);
        assertTrue(workInstructionGkeys.length > 0);
        Serializable dispatchedWorkInstructionGkey = workInstructionGkeys[0];

        Che asc10 = Che.findCheByShortName(TESTDATA_CHE_ASC10, getYrd1111());
        assertNotNull(asc10);
        LOGGER.debug(String.format("dispatching WI(%s) to(%s)", dispatchedWorkInstructionGkey, asc10));
        // The dispatcher takes both the CHE key and the work instruction key as strings.
        WorkAssignment workAssignment = getControlDispatcher().dispatch(
				String.valueOf(asc10.getCheGkey()),
				String.valueOf(dispatchedWorkInstructionGkey));
        assertNotNull(workAssignment);

        LOGGER.debug(String.format("dispatched WI(%s) to(%s) as WA(%s)",
        		dispatchedWorkInstructionGkey,
				asc10,
				workAssignment));

		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "order placed; please manually confirm TLS event generated in JMS queue");
		// Waits 60 seconds for the manual check of the queue.
		Thread.sleep(60000);

		// assert
		// there is nothing to assert; we wait for a time to allow the developer time to verify the TLS event in the JMS
		// out queue via the web UI
		assertTrue(true);
	}


	public void testOrderCreationEvent1() throws TimeoutException, InterruptedException, BizViolation {
		// assume
		Set<String> tlsIds = new HashSet<>(EciConfigurationHelper.getEciConfiguration().getEnabledEciAdapterIds());
		// When tls1 is not among the enabled adapters the test returns early and counts as passed.
		if(!tlsIds.contains(TLS_1)) {
			LogUtils.forceLogAtInfo(LOGGER, String.format("eciAdapterId(%s) not enabled; skipping test", TLS_1));
			return;
		}

		_tlsEmulationTestHelper.setUp(TlsEciAdapter.class, getName(), TLS_1);
		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);
		_tlsEmulationTestHelper.startStandardTlsEmulationEsbContext();
		BasicIntraBlockJobTestData basicIntraBlockJobTestData = resetTestData();

		// Looks up, in the CONTROL context, the component that gets what the TLS adapter receives;
		// its payload is checked below.
		MuleTestComponent tlsReceiveMessageTestComponent =
				EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL, TLS_RECEIVE_MESSAGE_TEST_COMPONENT);

		MuleTestComponent eventBusTestComponent = EventBusTestUtils.getTestComponent();

		// Five event names are expected; the check loop removes them from a set, so they may
		// arrive in any order.
		String[] expectedBusEventNames = new String[] {
				BusEventTypeEnum.ECI_ASC_ORDER_ENTERED.getName(),
				BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED.getName(),
				BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED.getName(),
				BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED.getName(),
				BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName(),
		};

		try {
			// The queue and the active event bus component are in place before the dispatch, so
			// events raised by the dispatch can be collected.
			BlockingQueue<IBusEvent> futureEventBlockingQueue = EsbTestUtils.getFutureEventBlockingQueue(
					eventBusTestComponent,
					new BusEventMatcher(expectedBusEventNames));

			eventBusTestComponent.setActive(true);

			final SimpleFuture<Object> mapFuture = new SimpleFuture<>();
			// The callback hands the received payload to mapFuture, which the assert step waits
			// on.
			EventCallback eventCallback = new EventCallback() {
				@Override
				public void eventReceived(
						@NotNull MuleEventContext inContext,
						@NotNull Object inComponent) throws Exception {
					mapFuture.setValue(inContext.getMessage().getPayload());
				}
			};
			tlsReceiveMessageTestComponent.addEventCallback(eventCallback);
			tlsReceiveMessageTestComponent.setActive(true);

			// act
			startHibernateAtYard1111();

			// Dispatching the carry work instruction is what creates the order; its work
			// assignment key is only logged.
			WorkAssignment workAssignment = basicIntraBlockJobTestData.dispatchCarryWi();
			Serializable waGkey;
			waGkey = workAssignment.getWorkassignmentGkey();
			endHibernate();

			LogUtils.forceLogAtInfo(LOGGER, String.format("order(%s) placed", waGkey));

			// assert
			final Object value = mapFuture.getValue(20 * 60, TimeUnit.SECONDS);
			tlsReceiveMessageTestComponent.removeEventCallback(eventCallback);

			// Logs the payload's real class before the assert below fails, so the cause shows in
			// the log.
			if(!(value instanceof Map<?, ?>)) {
				LOGGER.info(String.format("value should be a map but is(%s)", (value == null ? null : value.getClass())));
			}
			assertTrue(value instanceof Map<?, ?>);
			Map<?, ?> map = (Map<?, ?>) value;
			// The payload map must name tls1 under the eciAdapterId key.
			assertEquals(TLS_1, map.get("eciAdapterId"));

			// Each received event removes its type from the set; a repeat or another type leaves
			// the set unchanged. Each poll waits up to 60 seconds, so 60 seconds with no event
			// fails the test and lists the names still missing.
			Set<String> busEventsToCheckoff = new HashSet<>(Arrays.asList(expectedBusEventNames));
			while(!busEventsToCheckoff.isEmpty()) {
				LogUtils
						.forceLogAtInfo(LOGGER, String.format("waiting to receive an event bus message from the set(%s)", busEventsToCheckoff));
				IBusEvent receivedBusEvent = futureEventBlockingQueue.poll(60, TimeUnit.SECONDS);
				if(receivedBusEvent == null) {
					fail(String.format("expected event bus message(s) not received: %s", busEventsToCheckoff));
					break;
				}
				LogUtils.forceLogAtInfo(LOGGER, String.format("received event bus message(%s)", receivedBusEvent));
				busEventsToCheckoff.remove(receivedBusEvent.getEventType());
			}

			LogUtils.forceLogAtInfo(LOGGER, "received all expected event bus messages");

			// Pauses 5 seconds after all events arrive, before the cleanup runs.
			Thread.sleep(5000);
		}
		finally {
			// TODO move this cleanup into a safeTearDown or something
			tlsReceiveMessageTestComponent.setActive(false);
			// The finally block deactivates both components and clears their callbacks whether the
			// test passed or failed.
			tlsReceiveMessageTestComponent.setEventCallback(null);

			eventBusTestComponent.setActive(false);
			eventBusTestComponent.setEventCallback(null);
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// A new helper is built for every test, so no helper state carries over between tests.
		_tlsEmulationTestHelper = new TlsEmulationTestHelper();

		setLoggerLevels();
	}

	@Override
	protected void tearDown() throws Exception {
		_tlsEmulationTestHelper = null;
		super.tearDown();
	}

	@NotNull
	private BasicIntraBlockJobTestData resetTestData() throws BizViolation {
		startHibernateAtYard1111();

		// Configures a 20-foot unit TEST4000011 carried by ASC10W from 100172.1 to 100171.1 in
		// block 10ASC, with 10WS as the WS block; reset is called last, after every value is set.
		BasicIntraBlockJobTestData basicIntraBlockJobTestData = BasicIntraBlockJobTestData.getTestData();
		basicIntraBlockJobTestData.setCarryCheName("ASC10W");
		basicIntraBlockJobTestData.setOrigin("100172.1");
		basicIntraBlockJobTestData.setDestination("100171.1");
		basicIntraBlockJobTestData.setAscBlock("10ASC");
		basicIntraBlockJobTestData.setWsBlockTz("10WS");
		basicIntraBlockJobTestData.setUnitId("TEST4000011");
		basicIntraBlockJobTestData.setContainerLength(20);
		basicIntraBlockJobTestData.reset();

		endHibernate();
		return basicIntraBlockJobTestData;
	}

	/**
	 * Builds a "tls_request" ECI message carrying the adapter id and an empty AddJobOrderRequest,
	 * and sends it synchronously to the TLS send flow endpoint. The result is only logged at debug
	 * and nothing is asserted, despite the name.
	 */
	private static void assertCanPlaceAnOrder(@NotNull String inEciAdapterId) {
		LogUtils.forceLogAtDebug(LOGGER, String.format("placing an order on eciAdapterId(%s)", inEciAdapterId));

		AddJobOrderRequest addJobOrderRequest = new AddJobOrderRequest();

		EciMessageMutator eciMessageMutator =
				new EciMessageMutator("tls_request")
						.setEciMessageField("eciAdapterId", inEciAdapterId)
						.setEciMessageField("tls_request_message", addJobOrderRequest);

		// The ESB client is taken from the Roastery bean context under the name esbClient.
		IESBClient client = (IESBClient) Roastery.getBean("esbClient");
		Object placeResult = client.sendSynchronousNotification(
				EsbConfigurationTypeEnum.CONTROL,
				"vm://tls-send-message-flow-endpoint",
				eciMessageMutator.getEciMessage());

		LogUtils.forceLogAtDebug(LOGGER, String.format("assertCanPlaceAnOrder placeResult(%s)", placeResult));
	}

	private void loadTestData() {
		DbEcsTestMethods.loadTestData(String.format(TESTDATA_WORKSHEET_FILENAME_TEMPLATE, getName()));
	}

	/**
	 * Useful during unit test execution
	 */
	private static void setLoggerLevels() {
		// Sets DEBUG on this class's logger and on four other loggers named below.
		Level debugLevel = Level.DEBUG;
		LOGGER.setLevel(debugLevel);

		Logger.getLogger("com.talbero.control.esb").setLevel(debugLevel);

		Logger
				.getLogger("com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider")
				.setLevel(debugLevel);

		Logger.getLogger("com.talbero.control.eci.tls.emulation.TlsEmulationTestHelper")
				.setLevel(debugLevel);

		Logger.getLogger("dev.com.navis.control.flowlog")
				.setLevel(debugLevel);
	}

	private static final Logger LOGGER = Logger.getLogger(TlsAdapterManualTestSuite.class);
	/**
	 * The %s is filled with the test name by loadTestData.
	 */
	private static final String TESTDATA_WORKSHEET_FILENAME_TEMPLATE =
			"testdata/excel/eci/TlsAdapterManualTestSuite/%s.xlsx";

	/**
	 * Short name of the CHE looked up at yard 1111 in testOrderCreationEvent0.
	 */
	private static final String TESTDATA_CHE_ASC10 = "ASC01";

	/**
	 * Name of the test component in the CONTROL ESB context that gets the TLS receive messages.
	 */
	private static final String TLS_RECEIVE_MESSAGE_TEST_COMPONENT = "tlsReceiveMessageTestComponent";

	/**
	 * Adapter id used by every test in this class.
	 */
	private static final String TLS_1 = "tls1";
	/**
	 * Set in setUp and cleared in tearDown; the tests call setUp on it with this class's name.
	 */
	private TlsEmulationTestHelper _tlsEmulationTestHelper;
}
