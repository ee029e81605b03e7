package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.database.SqlTableInsertionHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.transformers.AgvStatusEventGenerator;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.time.CodeTimer;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgvStatusTransformerSaTestSuite extends AutoDbTestCase {

	public AgvStatusTransformerSaTestSuite(@NotNull final String inName) {
		super(inName);
	}


	/**
	 * Needs to wait for bus event from transformer
	 * @throws BizViolation violation
	 * @throws InterruptedException interrupted
	 */
	public void testAgvStatusTransformerForAutomaticOrange() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci(); //terminates test case if automatically ignored
		resetTestData(WSTZ01_SLOT);

		Map<String, Object> autodbAgvStatusRecordMap = ImmutableMap.<String, Object>builder()
				.put("CHE_ID", TEST_AGV01_NAME)
				.put("OPERATIONAL_STATUS", "AUTOMATIC")
				.put("TECHNICAL_STATUS", "ORANGE")
				.put("LOCATION", WSTZ01_POSITION)
				.put("ORIENTATION", CHE_ORIENTATION)
				.put("ORDER_GKEY", 1)
				.put("COMMAND_GKEY", 1)
				.put("LIFT_CAPABILITY", "YES")
				.put("FUEL_TYPE", "BATTERY").build();

		// ORANGE while AUTOMATIC gives ONLINEREPAIR, and this is the only case here that checks
		// the suspend field, expecting true.
		assertAgvStatusTestCaseExecution(CheStatusEnum.ONLINEREPAIR, true, true, autodbAgvStatusRecordMap, MAX_TEST_WAIT_TIME_SEC, false);
	}



	/**
	 * Needs to wait for bus event from transformer
	 * @throws BizViolation violation
	 * @throws InterruptedException interrupted
	 */
	public void testAgvStatusTransformerForAutomaticRed() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci(); //terminates test case if automatically ignored

		resetTestData(WSTZ01_SLOT);

		Map<String, Object> autodbAgvStatusRecordMap = ImmutableMap.<String, Object>builder()
				.put("CHE_ID", TEST_AGV01_NAME)
				.put("OPERATIONAL_STATUS", "AUTOMATIC")
				.put("TECHNICAL_STATUS", "RED")
				.put("LOCATION", WSTZ01_POSITION)
				.put("ORIENTATION", CHE_ORIENTATION)
				.put("ORDER_GKEY", 1)
				.put("COMMAND_GKEY", 1)
				.put("LIFT_CAPABILITY", "YES")
				.put("FUEL_TYPE", "BATTERY").build();

		// RED gives OUTOFSERVICE. The suspend field is not checked.
		assertAgvStatusTestCaseExecution(CheStatusEnum.OUTOFSERVICE, false, false, autodbAgvStatusRecordMap, MAX_TEST_WAIT_TIME_SEC, false);
	}

	/**
	 * Needs to wait for bus event from transformer
	 * @throws BizViolation violation
	 * @throws InterruptedException interrupted
	 */
	public void testAgvStatusTransformerForOnlineWstp() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci(); //terminates test case if automatically ignored

		resetTestData(WSTZ01_SLOT);

		Map<String, Object> autodbAgvStatusRecordMap = ImmutableMap.<String, Object>builder()
				.put("CHE_ID", TEST_AGV01_NAME)
				.put("OPERATIONAL_STATUS", "AUTOMATIC")
				.put("TECHNICAL_STATUS", "GREEN")
				.put("LOCATION", WSTZ01_POSITION)
				.put("ORIENTATION", CHE_ORIENTATION)
				.put("ORDER_GKEY", 1)
				.put("COMMAND_GKEY", 1)
				.put("LIFT_CAPABILITY", "YES")
				.put("FUEL_TYPE", "BATTERY").build();

		// GREEN at the WSTP position gives WORKING.
		assertAgvStatusTestCaseExecution(CheStatusEnum.WORKING, false, false, autodbAgvStatusRecordMap, MAX_TEST_WAIT_TIME_SEC, false);
	}

	public void testAgvStatusTransformerForOnNotTerminalPosition() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci(); //terminates test case if automatically ignored

		// This case does not call resetTestData. It builds its own off-terminal position, so the
		// expected position name is "OUT.NOT_ON_TERMINAL" instead of the yard slot name.
		_locPosition = LocPosition.createLocPosition(LocTypeEnum.COMMUNITY, null, null, null, null);
		_locPosition.setPosName("OUT.NOT_ON_TERMINAL");
		_locPosition.updatePosOperationalPosId("NOT_ON_TERMINAL");

		Map<String, Object> autodbAgvStatusRecordMap = ImmutableMap.<String, Object>builder()
				.put("CHE_ID", TEST_AGV01_NAME)
				.put("OPERATIONAL_STATUS", "AUTOMATIC")
				.put("TECHNICAL_STATUS", "GREEN")
				.put("LOCATION", "OUT.NOT_ON_TERMINAL")
				.put("ORIENTATION", CHE_ORIENTATION)
				.put("ORDER_GKEY", 1)
				.put("COMMAND_GKEY", 1)
				.put("LIFT_CAPABILITY", "YES")
				.put("FUEL_TYPE", "BATTERY").build();

		// A location that is not on the terminal must give UNAVAIL even though the technical
		// status is GREEN.
		assertAgvStatusTestCaseExecution(CheStatusEnum.UNAVAIL, false, false, autodbAgvStatusRecordMap, MAX_TEST_WAIT_TIME_SEC, false);
	}


	/**
	 * Generates bus message and asserts value is not present in expected message
	 */
	@SuppressWarnings("unchecked")
	public void testAgvStatusNullSuspendAutoDispatchFlag() {
		failIfNoAutoDbOrTeamsEci(); //terminates test case if automatically ignored

		resetTestData(WSTZ01_SLOT);

		ValueObject valuesToInsert = new ValueObject("");
		valuesToInsert.setFieldValue(ArgoField.CHE_SHORT_NAME, TEST_AGV01_NAME);
		valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "GREEN");
		valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
		valuesToInsert.setFieldValue(ArgoField.CHE_IS_CHARGING, false);

		ValueSource event = executeQueryWithValues(valuesToInsert);

		assertNotNull("Event was unexpectedly null", event);
		Object suspendAutoDispatchValue = event.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH);
		assertNull("CheSuspendAutoDispatch field had a value (" + suspendAutoDispatchValue + ") when none was expected", suspendAutoDispatchValue);
	}

	/**
	 * Generates bus message and asserts value is not present in expected message
	 */
	@SuppressWarnings("unchecked")
	public void testLadenAgvSuspendAutoDispatchFlagTransformerForAutomaticGreen() throws BizViolation {
		failIfNoAutoDbOrTeamsEci(); //terminates test case if automatically ignored

		resetTestData(WSTZ01_SLOT);

		// Initialize V-LOAD
		startHibernateAtYard1111();
		// The vessel-load data is reset and committed in its own session before any work is
		// dispatched.
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();
		endHibernate();

		// Dispatch carry work instruction from WSTZ01 and let it be picked up by ASC-01
		startHibernateAtYard1111();
		WorkAssignment carryWa = testData.dispatchCarryWi();
		testData.arriveAgvAtAscToLoad(carryWa);
		testData.completeAscLoadContainerOnAgv(carryWa);

		// Verify LADEN DISPATCH is requested
		Che che = Preconditions.checkNotNull(Che.findCheByShortName(TEST_AGV01_NAME, ContextHelper.getThreadYard()));
		Long cheGkey = che.getCheGkey();
		assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());

		// Attempt laden dispatch of the AGV
		WorkAssignment agvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(che);
		assertNotNull("Expected AGV Deliver WA", agvDeliverWa);

		// Change to RED and set CheSuspendAutoDispatch flag to true
		che.setCheAutoCheTechnicalStatus("RED");
		che.setCheSuspendAutoDispatch(Boolean.TRUE);
		endHibernate();

		// The incoming record reports GREEN/AUTOMATIC and not charging, in contrast to the RED
		// status stored on the AGV.
		ValueObject valuesToInsert = new ValueObject("");
		valuesToInsert.setFieldValue(ArgoField.CHE_SHORT_NAME, TEST_AGV01_NAME);
		valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "GREEN");
		valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
		valuesToInsert.setFieldValue(ArgoField.CHE_IS_CHARGING, false);

		// Verify that CheSuspendAutoDispatch is set to true after the Che update is committed
		startHibernateAtYard1111();
		// The AGV is reloaded by gkey in a new session. This proves the RED status and suspend
		// flag were committed by the previous endHibernate before the status record is inserted.
		Che che2 = Preconditions.checkNotNull((Che) _hibernateApi.load(Che.class, cheGkey));
		assertTrue(che2.getCheSuspendAutoDispatch());
		endHibernate();

		// For the laden AGV the event must carry no suspend value at all, not false.
		ValueSource event = executeQueryWithValues(valuesToInsert);
		assertNotNull("Event was unexpectedly null", event);

		Object suspendAutoDispatchValue = event.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH);
		assertNull("CheSuspendAutoDispatch field is (" + suspendAutoDispatchValue + ") but was expected to be Null", suspendAutoDispatchValue);

		// Verify that the Che is not updated...
		startHibernateAtYard1111();
		// After the event, the stored flag must still be true. The laden AGV's suspend flag is not
		// cleared by a GREEN/AUTOMATIC record.
		Che che3 = Preconditions.checkNotNull((Che) _hibernateApi.load(Che.class, cheGkey));
		assertTrue(che3.getCheSuspendAutoDispatch());
		endHibernate();
	}

	/**
	 * Generates bus message and asserts the value in the message is false
	 */
	@SuppressWarnings("unchecked")
	public void testUnLadenAgvSuspendAutoDispatchFlagTransformerForAutomaticGreen() throws BizViolation {
		failIfNoAutoDbOrTeamsEci(); //terminates test case if automatically ignored

		resetTestData(WSTZ01_SLOT);

		// Initialize V-LOAD
		startHibernateAtYard1111();
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();
		endHibernate();

		startHibernateAtYard1111();
		Yard yard = Preconditions.checkNotNull(ContextHelper.getThreadYard());
		Che che = Preconditions.checkNotNull(Che.findCheByShortName(TEST_AGV01_NAME, yard));
		che.setCheAutoCheTechnicalStatus("RED");
		che.setCheSuspendAutoDispatch(Boolean.TRUE);
		// No carry instruction was dispatched, so the AGV is unladen. For this case the event is
		// expected to carry false instead of no value.
		assertFalse("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		endHibernate();

		ValueObject valuesToInsert = new ValueObject("");
		valuesToInsert.setFieldValue(ArgoField.CHE_SHORT_NAME, TEST_AGV01_NAME);
		valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "GREEN");
		valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
		valuesToInsert.setFieldValue(ArgoField.CHE_IS_CHARGING, false);

		ValueSource event = executeQueryWithValues(valuesToInsert);
		assertNotNull("Event was unexpectedly null", event);

		Object suspendAutoDispatchValue = event.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH);
		// The expected false is boxed for the comparison, so the event must hold Boolean.FALSE; a
		// missing value (null) fails.
		assertEquals("CheSuspendAutoDispatch field is (" + suspendAutoDispatchValue + ") but was expected to be false", false, suspendAutoDispatchValue);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_codeTimer.report("BEGIN test: " + getName());

		LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: logger(%s) level is %s", LOGGER.getName(), LOGGER.getLevel() ));

		//assure logging debug messages from transformer used for testing
		Logger.getLogger(AgvStatusEventGenerator.class.getName()).setLevel(Level.DEBUG);
	}

	@Override
	protected void tearDown() throws Exception {
		_codeTimer.report("END test: " + getName());
		super.tearDown();
		// Collected failures are raised only after the base teardown has run, so a recorded
		// failure cannot skip cleanup.
		_assertionCollector.doAssert(LOGGER);
	}

	private static final Integer CHE_ORIENTATION = 270;
	private static final int MAX_TEST_WAIT_TIME_SEC = 20;
	private static final Logger LOGGER = Logger.getLogger(AgvStatusTransformerSaTestSuite.class);
	private static final String TEST_AGV01_NAME = "AGV01";
	private static final String BLOCKNAME_ASC01 = "01ASC";
	private static final String BLOCKNAME_WSTZ01 = "01WS";
	/**
	 * With the block name above, this is "WSTP.01WS.1".
	 */
	private static final String WSTZ01_POSITION = String.format("WSTP.%s.1", BLOCKNAME_WSTZ01);
	/**
	 * This slot is also the tail of the expected position name, "Y-YRD1111-010421.1", that
	 * resetTestData sets.
	 */
	private static final String WSTZ01_SLOT = "010421.1";
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
	private LocPosition _locPosition;

	/**
	 * Executes assertions while handling all of the different odd cases to avoid having duplicate code throughout this test case.
	 *
	 * @param inExpectedFinalCheStatus            expected final che status value
	 * @param inExpectCheSuspendAutoDispatchField whether the CheSuspendAutoDispatch field is checked in the bus event
	 * @param inExpectedCheSuspendAutoDispatch    expected CheSuspendAutoDispatch value
	 * @param inAutoDbAgvStatusRecordValueMap     AGV_STATUS record values to insert
	 * @param inMaxWaitTimeSecs                   maximum time to wait for the bus event
	 * @param inIsTimeoutExpected                 whether no bus event is expected
	 * @throws InterruptedException interrupted
	 */
	private void assertAgvStatusTestCaseExecution(
			@NotNull final CheStatusEnum inExpectedFinalCheStatus,
			final boolean inExpectCheSuspendAutoDispatchField,
			final boolean inExpectedCheSuspendAutoDispatch,
			@NotNull final Map<String, Object> inAutoDbAgvStatusRecordValueMap,
			final int inMaxWaitTimeSecs,
			final boolean inIsTimeoutExpected) throws InterruptedException {

		final Map<String, Object> dbMessageMapToInsert;
		// For teams the record map is inserted unchanged. Other adapters get IS_CHARGING "NO"
		// added, but only when the caller did not already supply it.
		if ("teams".equals(getAutoDbEciAdapterType())) {
			//Currently we don't have an IS_CHARGING Flag in Teams...assume N4 default in order to support simpler test cases
			dbMessageMapToInsert = inAutoDbAgvStatusRecordValueMap;
		} else {
			dbMessageMapToInsert = addDbMessageFieldIfNotPresent(inAutoDbAgvStatusRecordValueMap, "IS_CHARGING", "NO");
		}

		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		// Emptying AGV_STATUS first leaves the inserted row as the only record the adapter can
		// pick up.
		autodbEciTestMethods.truncateDbEcsTables("AGV_STATUS");

		final Collection<String> columnNames = dbMessageMapToInsert.keySet();
		// The column list comes from the map's own keys, so the insert names exactly the columns
		// that carry values.
		SqlTableInsertionHelper sqlTableInsertionHelper = new SqlTableInsertionHelper(autodbEciTestMethods.getDatabaseHelper().getDataSource(), "AGV_STATUS", columnNames.toArray(new String[columnNames.size()]));

		final BlockingQueue<IBusEvent> statusUpdatesEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), new BusEventMatcher(BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getName()));

		sqlTableInsertionHelper.insertRecord(dbMessageMapToInsert);

		//block, waiting for arrival of an expected bus event
		ValueSource agvStatusUpdatedEvent = statusUpdatesEventQueue.poll(inMaxWaitTimeSecs, TimeUnit.SECONDS);
		// A null poll means no event arrived in time. That is a failure unless the caller expects
		// a timeout, in which case nothing further is checked.
		if (agvStatusUpdatedEvent == null) {
			if (!inIsTimeoutExpected) {
				fail(String.format("no ECI_AGV_STATUS_UPDATED message received within %s seconds", inMaxWaitTimeSecs));
			}
			return; //timeout acceptable
		}

		// An event arriving when a timeout was expected is a failure in its own right, and its
		// contents are never checked.
		if (inIsTimeoutExpected) {
			fail("test did not timeout as expected");
			return;
		}

		assertTestResults(agvStatusUpdatedEvent, inExpectedFinalCheStatus, inExpectCheSuspendAutoDispatchField, inExpectedCheSuspendAutoDispatch);
	}

	/**
	 * Resets test data.
	 *
	 * @param inSlot The slot to be used for testing
	 */
	private void resetTestData(@NotNull final String inSlot) {
		startHibernateAtYard1111();

		//Clean up A.H.T Into Default Slot
		ControlTestUtils.purgeAllAgvs();
		ControlTestUtils.purgeMovesAndHistory();
		ControlTestUtils.initAhtChe(TEST_AGV01_NAME, CheKindEnum.AGV, "UNASSIGNED");
		//Initialize ASC
		ControlTestUtils.initWsTz(ControlTestUtils.initAscBlock(BLOCKNAME_ASC01), BLOCKNAME_WSTZ01, WSTZ01_POSITION, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad);

		endHibernate();
		// The position is loaded in its own session after the setup session has been closed.
		loadLocPositionVariable(inSlot);

		// Init the position name to the name expected in the bus event
		_locPosition.setPosName("Y-YRD1111-010421.1");
	}

	/**
	 * Loads the location position from a slot.
	 *
	 * @param inSlot the slot provided for loading location position.
	 */
	private void loadLocPositionVariable(@NotNull final String inSlot) {
		sessionForYard1111().invokeRunnable(() -> {
			Yard yard1111 = ContextHelper.getThreadYard();
			_locPosition = LocPosition.createLocPosition(LocTypeEnum.YARD, yard1111.getLocId(), yard1111.getLocGkey(), inSlot, null, null);
		}).throwIfError();
		// A null position would break every later assertion that reads its name, so the test stops
		// here.
		if (_locPosition == null) {
			fail(String.format("failed to create N4 locPosition from given slot(%s)", inSlot));
		}
	}

	/**
	 * Asserts the expected values for this test case match the field values of given {@code inBusEventValues}.
	 *
	 * @param inBusEventValues                      bus event values
	 * @param inExpectedCheStatus                   expected che status
	 * @param inExpectSuspendAutoDispatchField      whether the che suspend auto dispatch field is checked
	 * @param inExpectedCheSuspendAutoDispatchValue expected che suspend auto dispatch value
	 */
	private void assertTestResults(@NotNull final ValueSource inBusEventValues,
								   @NotNull final CheStatusEnum inExpectedCheStatus,
								   final boolean inExpectSuspendAutoDispatchField,
								   final boolean inExpectedCheSuspendAutoDispatchValue) {

		final ValueObject expectedValues = new ValueObject("");
		expectedValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, inExpectedCheStatus);
		// Every record built in this suite sends LIFT_CAPABILITY "YES", and FULL is expected in
		// every case.
		expectedValues.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
		// _locPosition must already be set, either by resetTestData or by the test itself.
		// Otherwise this throws a NullPointerException.
		expectedValues.setFieldValue(ArgoField.CHE_LAST_POSITION, _locPosition.getPosName());
		expectedValues.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _locPosition);
		expectedValues.setFieldValue(ArgoField.CHE_SHORT_NAME, TEST_AGV01_NAME);

		// When the caller does not ask for the suspend field, the expected values hold no entry
		// for it.
		if(inExpectSuspendAutoDispatchField) {
			expectedValues.setFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, inExpectedCheSuspendAutoDispatchValue);
		}

		checkValues(expectedValues, inBusEventValues);
	}

	/**
	 * Executes the event queue request for the given test scenario of {@code inValuesToInsert}.
	 *
	 * @param inValuesToInsert bus event values to insert
	 * @return value source
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	private ValueSource executeQueryWithValues(@NotNull ValueSource inValuesToInsert) {

		// Unlike the record maps in the test methods, this record has no ORIENTATION, ORDER_GKEY
		// or COMMAND_GKEY columns.
		final Map<String, Object> baseAgvStatusDbMessageMap = new MapBuilder(8)
				.put("CHE_ID", inValuesToInsert.getFieldValue(ArgoField.CHE_SHORT_NAME))
				.put("OPERATIONAL_STATUS", inValuesToInsert.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS))
				.put("TECHNICAL_STATUS", inValuesToInsert.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS))
				.put("LOCATION", WSTZ01_POSITION)
				.put("LIFT_CAPABILITY", "YES")
				.put("FUEL_TYPE", "BATTERY").getMap();

		// The caller must set CHE_IS_CHARGING. A missing value fails here with a
		// NullPointerException rather than being treated as false.
		boolean isChargingFlag = (Boolean) Preconditions.checkNotNull(inValuesToInsert.getFieldValue(ArgoField.CHE_IS_CHARGING));
		final Map<String, Object> agvStatusDbMessageMap;
		if ("teams".equals(getAutoDbEciAdapterType())) {
			// The teams adapter gets no IS_CHARGING column, so a charging AGV cannot be expressed
			// and is rejected as a test setup error.
			Preconditions.checkArgument(!isChargingFlag, "unsupported test configuration");
			agvStatusDbMessageMap = baseAgvStatusDbMessageMap;
		} else {
			agvStatusDbMessageMap = addDbMessageFieldIfNotPresent(baseAgvStatusDbMessageMap, "IS_CHARGING", (isChargingFlag ? "YES" : "NO"));
		}

		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		autodbEciTestMethods.truncateDbEcsTables("AGV_STATUS");

		final Set<String> columnNames = agvStatusDbMessageMap.keySet();
		SqlTableInsertionHelper insertionHelper = new SqlTableInsertionHelper(autodbEciTestMethods.getDatabaseHelper().getDataSource(), "AGV_STATUS", columnNames.toArray(new String[columnNames.size()]));

		// The queue is registered before the record is inserted, so an event raised as soon as the
		// row lands is still captured.
		final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), new BusEventMatcher(BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getName()));
		insertionHelper.insertRecord(agvStatusDbMessageMap);
		_codeTimer.reportInterval("start wait for event", true);
		IBusEvent actualValues = null;
		try {
			actualValues = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		} catch (InterruptedException interruptedException) {
			// The interrupt flag is restored and the failure is recorded in the assertion
			// collector rather than thrown. The method then returns null, which callers reject
			// with assertNotNull.
			Thread.currentThread().interrupt();
			ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);
			_assertionCollector.fail(String.format("wait for event bus message interrupted in test(%s)", this.getName()));
		}
		_codeTimer.report(String.format("checking event(%s)", actualValues));

		// The failure is recorded, not thrown, so the caller still receives null and makes its own
		// assertion.
		if (actualValues == null) {
			_assertionCollector.fail("target event not received within allowed time frame");
		}
		return actualValues;
	}
}
