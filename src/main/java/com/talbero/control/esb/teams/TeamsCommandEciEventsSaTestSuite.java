/*
 * Inserts one ASC order row into the emulated teams database and waits for the event bus to report
 * that order as completed. setUp clears ASC, event, work instruction and work assignment data,
 * seeds ASC01 as UNASSIGNED, then starts the emulation scenario. Only after all of that does it
 * set _isInitialized. The test's callback records every bus event and releases a future when the
 * completion event arrives. testAsc then blocks on that future for up to 30 seconds.
 */
package com.talbero.control.esb.teams;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.teams.emulation.TeamsEmulationTestHelper;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

public class TeamsCommandEciEventsSaTestSuite extends BaseArgoTestCase {

	public TeamsCommandEciEventsSaTestSuite(@NotNull String inTestName) {
		super(inTestName);

		// Field initializers run after super returns and before this line, so _codeTimer already
		// exists here even though it is declared at the end of the class.
		_codeTimer.report(String.format("CREATED Test Suite(%s) Instance", inTestName));
	}

	public void testAsc() throws BizViolation {
		if (!isInitialized()) {
			return;
		}

		// These locals are final so the anonymous callback can reach them; the callback fills both
		// as events arrive.
		final List<IBusEvent> busEventList = new LinkedList<IBusEvent>();
		final SimpleFuture<Object> completionFuture = new SimpleFuture<Object>();

		_teamsEmulationTestHelper.attachTestComponents(new EventCallback() {
			public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
				IBusEvent busEvent = (IBusEvent)inContext.getMessage().getPayload();
				LogUtils.forceLogAtInfo(LOGGER, String.format("received event bus message(%s): %s", busEvent.getEventType(), busEvent));
				busEventList.add(busEvent);

				// Only the ASC order completed event releases the wait, with the event's primary
				// key value as the future's result; every other event is only added to
				// busEventList.
				if (BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(busEvent.getEventType())) {
					completionFuture.setValue(busEvent.getFieldValue(busEvent.getPrimaryKeyField()));
				}
			}
		}, EventBusTestUtils.getTestComponent());

		DatabaseHelper databaseHelper = _teamsEmulationTestHelper.getEciDatabaseHelper(TEST_ECI_ADAPTERID);
		String commonFields2Insert = "order_version, command_version, che_id, container_id, container_wi_ref, wa_ref, status, orig_vehicle_type, planned_destination";

		// Values line up with commonFields2Insert: order_version 1, command_version 0, che_id
		// ASC01, container_id co1, container_wi_ref 123, wa_ref 345, status ENTERED,
		// orig_vehicle_type 0 (unquoted, so numeric), planned_destination WSRACK.
		String commonValues2Insert = String.format("1, 0, '%s', 'co1', 123, 345, '%s', %s, '%s'",
				TEST_ASC_NAME, "ENTERED", Short.valueOf((short)0), "WSRACK");
		databaseHelper.execute(String.format("insert into asc_orders(%s) values(%s)", commonFields2Insert, commonValues2Insert));


		try {
			// Blocks for at most 30 seconds; a BizFailure from this wait becomes a test failure.
			completionFuture.getValue(30, TimeUnit.SECONDS);
		} catch (BizFailure bf) {
			// test timed out; as, no events were received
			fail("test timed out");
			return;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("received events: '%s'", busEventList));
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// When this returns true, setUp stops before _isInitialized is set, so each test returns
		// early through isInitialized instead of failing.
		if (_teamsEmulationTestHelper.isEciAdaptersNotConfiguredWarningLogged(TEST_ECI_ADAPTERID)) {
			return;
		}

		// Purging and seeding ASC01 share one Hibernate session, which is closed before the
		// emulation helper is set up.
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllAscs();
		ControlTestUtils.purgeAllEcEvents();
		ControlTestUtils.purgeAllMoveEvents();
		ControlTestUtils.purgeAllWorkInstructions();
		ControlTestUtils.purgeAllWorkAssignments();

		ControlTestUtils.initAscChe(TEST_ASC_NAME, "UNASSIGNED");
		endHibernate();

		_teamsEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
		_teamsEmulationTestHelper.setUp(getClass(), getName(), TEST_ECI_ADAPTERID);

		_teamsEmulationTestHelper.startEmulationScenario();
		_teamsEmulationTestHelper.setupLogAnalysis();

		_isInitialized = true;

		_codeTimer.report(String.format("BEGIN Test(%s)", getName()));
	}

	@Override
	protected void tearDown() throws BizViolation {
		_teamsEmulationTestHelper.tearDown();

		_codeTimer.report(String.format("END Test(%s)", getName()));

		// The override declares only BizViolation, so any checked exception from the parent
		// tearDown must be wrapped.
		try {
			super.tearDown();
		} catch(Exception e) {
			throw wrappedException(e);
		}
	}

	private boolean isInitialized() {
		if (!_isInitialized) {
			// The skip is logged at info level even when the logger is set higher, so a skipped
			// test leaves a trace.
			LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: test(%s) not initialized; will not run", getName()));
		}
		return _isInitialized;
	}

	private BizViolation wrappedException(@NotNull Exception inException) {
		// The original exception is passed along and its message is embedded in the violation's
		// parameter text.
		return BizViolation.create(ControlPropertyKeys.INFO, inException, null, null,
				new Object[]{String.format("unhandled exception encountered: '%s'", inException.getMessage())});
	}

	@NotNull
	private static final Logger LOGGER = Logger.getLogger(TeamsCommandEciEventsSaTestSuite.class);

	@NotNull
	private static final String TEST_ECI_ADAPTERID = "teams1";
	private static final String TEST_ASC_NAME = "ASC01";

	@NotNull
	private final TeamsEmulationTestHelper _teamsEmulationTestHelper = new TeamsEmulationTestHelper();

	@NotNull
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.INFO);

	private boolean _isInitialized;
}
