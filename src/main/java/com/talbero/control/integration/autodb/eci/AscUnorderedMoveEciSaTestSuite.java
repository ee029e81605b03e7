/*
 * Emulated tests for autodb or teams ECI adapters in which the crane side writes ASC commands that
 * Control never ordered, checking that the ECI still produces an order and completes the matching
 * work assignment. setUp installs a collecting order processor on the shared emulation context
 * before the context loads, so each order message the ECI emits is queued in _eciOrdersReceived.
 * The tests insert or update commands through the command emulation helper, then wait on that
 * queue, on a bus event queue or on a Mule event callback. Results are then checked inside a
 * Hibernate session at the yard: work assignment status and the unit's last yard slot. One test
 * instead writes rows straight into the ECS database and reads them back through Control's ESB.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.IEciEmulationOrderProcessor;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * This test class verifies that when ASC works on a move that has not been created by Control it's 
 * processed by the ECI correctly.
 * 
 */
@SuppressWarnings( {"JavaDoc", "EjbUndeclaredCheckedExceptionInspection"} )
public class AscUnorderedMoveEciSaTestSuite extends AutomationEciEmulationTestCase {

	private static final Logger LOGGER = Logger.getLogger(AscUnorderedMoveEciSaTestSuite.class);
	// Unbounded queue filled by the collecting order processor from setUp, one map per order
	// message; getNextEciOrderUpdateMessageMap takes from it.
	private final BlockingQueue<Map<String, Object>> _eciOrdersReceived = new LinkedBlockingQueue<Map<String, Object>>();
	// Container, origin, destination and CHE data; each test resets it inside a Hibernate session
	// before acting.
	private final BaseSingleCntrMoveTestData _testData = BasicIntraBlockJobTestData.getTestData();
	// Created at the end of setUp, so it stays null when setUp returns early.
	private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;

	// timeout for all test steps and outcomes from the ESB
	private static final int MAX_TEST_WAIT_TIME_SEC = 20;
	// Version put on commands built by the seven-argument insertAscCommand; updates must carry a
	// higher number, so the first update sends 2.
	private static final int INITIAL_COMMAND_VERSION = 1;
	// Key of the query run through the CONTROL ESB configuration by assertAscCommandsExists.
	private static final String QUERY_ASC_COMMANDS_VIA_MULE = "jdbc://selectAscCommandUpdatesQueryKey";

	public AscUnorderedMoveEciSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Called before each <tt>testXXX</tt> method.
	 *
	 * @throws Exception On configuration errors.
	 */
	@Override
	protected void setUp() throws Exception {
		// If no ECI configurations available for candidate eci adapter type(s), no need to load the context.
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
			// Returning here skips super.setUp(), so the context is never loaded and the command
			// helper stays null.
			return;
		}
		// we need a special CB at the load order step of the ECI emulation to intercept the created orders
		IEciEmulationOrderProcessor collectingEciEmulationOrderProcessor = EciEmulationTestHelper
				.createCollectingEciEmulationOrderProcessor(_eciOrdersReceived, "asc_orders");
		final EciEmulationContext eciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();
		// Installed on the context before super.setUp() so the loaded emulation hands created
		// orders to _eciOrdersReceived.
		eciEmulationContext.setEciEmulationOrderProcessor(collectingEciEmulationOrderProcessor);

		// now we can load the context
		super.setUp();

		EsbConfigurationTypeEnum eciEmulationConfigurationTypeEnum = eciEmulationContext.getEsbConfigurationTypeEnum();
		assertNotNull(eciEmulationConfigurationTypeEnum);
		// Binds the helper to the emulation's ESB configuration and to the single adapter id
		// configured for the autodb and teams types.
		_autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(eciEmulationConfigurationTypeEnum,
				EciConfigurationHelper.getRequiredUniqueAdapterIdForType(getCandidateEciAdapterTypes()));
		AutomationTestUtils.enableWorkFlows();
		LOGGER.setLevel(Level.DEBUG);
	}

	// A WORKING command with no set time makes the ECI create an order; a later update to COMPLETE
	// with version 2 and an actual destination must raise ECI_ASC_ORDER_COMPLETED, idle the put
	// CHE and move the unit to the destination.
	public void testUnorderedMoveWithNullOrderGkeyInCommands() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		startHibernateAtYard1111();
		_testData.reset();
		// The listener is registered before the command exists so the IDLE event raised during
		// processing can be awaited later.
		ControlTestUtils.listenForCheEvent(_testData.getPutChe().getCheShortName(), "IDLE", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
		endHibernate();

		// AutoDB/SBT creates the ASC command telling the crane to get the container and deliver to the destination.
		Long commandGkey = insertAscCommand(_testData.getCarryCheName(), "WORKING", _testData.getOriginPositionEcsFormat(),
				"ASCSPREADER." + _testData.getCarryCheName(), "UNDEFINED", ArgoUtils.timeNow(), null);

		// The Eci creates an order and sends to the ECS 
		Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();
		// Cast to Number because the key's boxed type is not fixed; the value is the work
		// assignment to check at the end.
		long waGkey = ((Number)orderMap.get("ASCORD_WAREF")).longValue();

		Map<String, Object> fieldsToUpdate = new HashMap<String, Object>(8);
		fieldsToUpdate.put("eciAdapterId", EciConfigurationHelper.getRequiredUniqueAdapterIdForType(getCandidateEciAdapterTypes()));
		fieldsToUpdate.put("ASCCOM_STATUS", "COMPLETE");
		int commandVersion = INITIAL_COMMAND_VERSION;
		// Pre-increment turns INITIAL_COMMAND_VERSION 1 into 2, so the update is newer than the
		// inserted row.
		fieldsToUpdate.put("ASCCOM_COMMANDVERSION", ++commandVersion);
		fieldsToUpdate.put("ASCCOM_SETTIME", new java.sql.Date(ArgoUtils.timeNow().getTime()));
		fieldsToUpdate.put("ASCCOM_ACTUALDESTINATION", _testData.getDestinationPositionEcsFormat());

		// Subscribing before the update keeps a fast completion event from being missed.
		BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
				new BusEventMatcher(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName()));
		updateAscCommand(commandGkey, fieldsToUpdate);
		
		// poll returns null after 20 seconds without an event, which the next assertion turns into
		// a failure.
		IBusEvent foundAscOrderCompletedEvent = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		assertNotNull("time out waiting for event ", foundAscOrderCompletedEvent);
		assertEquals("Wrong message ", BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName(), foundAscOrderCompletedEvent.getEventType());
		startHibernateAtYard1111();
		// Waits a bounded time for the IDLE event whose listener was set up before the command was
		// inserted.
		ControlTestUtils.waitForCheEvent(_testData.getPutChe().getCheShortName(), "IDLE", 5, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
		assertEquals(WaStatusEnum.COMPLETED, WorkAssignment.hydrate(waGkey).getWorkassignmentStatusEnum());
		assertEquals(_testData.getDestination(), _testData.getUfv().getLastYardPosition().getPosSlot());
		endHibernate();

	}

	// Same outcome as the previous test, but the command is inserted already COMPLETE with lift
	// and set times and is never updated.
	public void testUnorderedMoveWithCompleteCommand() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		startHibernateAtYard1111();
		_testData.reset();
		// Confirms the unit starts at the origin, so the final slot check proves it actually
		// moved.
		assertEquals(_testData.getOrigin(), _testData.getUfv().getLastYardPosition().getPosSlot());
		ControlTestUtils.listenForCheEvent(_testData.getPutChe().getCheShortName(), "IDLE", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
		endHibernate();

		BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
				new BusEventMatcher(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName()));

		// The crane's container move is completed and the ASC sets the crane to COMPLETED in the ASC_COMMANDS table.
		// This tells Control to complete the order and work assignment.
		insertAscCommand(_testData.getCarryCheName(), "COMPLETE", _testData.getOriginPositionEcsFormat(),
				_testData.getDestinationPositionEcsFormat(), "UNDEFINED", ArgoUtils.timeNow(), ArgoUtils.timeNow());

		Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();
		// An order is still emitted for a command that arrives complete; its ASCORD_WAREF names
		// the work assignment to verify.
		long waGkey = ((Number)orderMap.get("ASCORD_WAREF")).longValue();


		IBusEvent foundAscOrderCompletedEvent = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		assertNotNull("time out waiting for event ", foundAscOrderCompletedEvent);
		assertEquals("Wrong message ", BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName(), foundAscOrderCompletedEvent.getEventType());
		startHibernateAtYard1111();
		ControlTestUtils.waitForCheEvent(_testData.getPutChe().getCheShortName(), "IDLE", 5, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
		assertEquals(WaStatusEnum.COMPLETED, WorkAssignment.hydrate(waGkey).getWorkassignmentStatusEnum());
		assertEquals(_testData.getDestination(), _testData.getUfv().getLastYardPosition().getPosSlot());
		endHibernate();
	}

	// Completing the work assignment for an unordered move must not make the ECI emit a second ASC
	// order for that assignment.
	public void testWaCompletionForUnorderedMoveDoesNotCreateNewOrder() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		startHibernateAtYard1111();
		_testData.reset();
		endHibernate();
		// Filled from the Mule callback below with the primary key of a work assignment whose
		// update sets it COMPLETED.
		final SimpleFuture<Serializable> testResultCollector = new SimpleFuture<Serializable>();

		// The callback sees each message reaching the test component and filters for the
		// completion.
		getTestComponent().setEventCallback(new EventCallback() {

			@Override
			public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) {
				MuleMessage message = inContext.getMessage();
				Object payload = message.getPayload();


				assertTrue(payload instanceof IBusEvent);
				IBusEvent busEvent = (IBusEvent)payload;
				LOGGER.debug("Received BusEvent " + busEvent);

				// All three must hold: a DB entity update event, on a WorkAssignment entity, whose
				// status field is COMPLETED.
				if (BusEventTypeEnum.DB_ENTITY_UPDATED.getKey().equals(busEvent.getEventType()) &&
						"WorkAssignment".equals(busEvent.getPrimaryEntityName()) &&
						WaStatusEnum.COMPLETED.equals(busEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
					testResultCollector.setValue(busEvent.getEntityPrimaryKey());
				}


				LOGGER.debug("context message from transformer" + inContext.getMessage());

			}
		});

		// The crane's container move is completed and the ASC sets the crane to COMPLETED in the ASC_COMMANDS table.
		// This tells Control to complete the order and work assignment.
		insertAscCommand(_testData.getCarryCheName(), "COMPLETE", _testData.getOriginPositionEcsFormat(),
				_testData.getDestinationPositionEcsFormat(), "UNDEFINED", ArgoUtils.timeNow(), ArgoUtils.timeNow());

		Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();
		// Kept so the later query can exclude this order and look only for extra orders.
		Serializable orderGkey = (Serializable) orderMap.get("ASCORD_ORDERGKEY");


		// Blocks for at most MAX_TEST_WAIT_TIME_SEC; the assertion below fails the test if no
		// completed assignment was seen.
		Serializable waGkey = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		assertNotNull(waGkey);

		startHibernateAtYard1111();

		WorkAssignment wa = WorkAssignment.hydrate(waGkey);

		assertNotNull("Work assignment should not be null", wa);
		assertEquals("Work assignment status should be ", WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		endHibernate();

		// It should not create a new ASC order for the same work assignment.
		String sqlQuery = String.format("select * from %s where ORDER_GKEY != '%s' and WA_REF = '%s'", "asc_orders", orderGkey, waGkey);
		// Given a 15000 ms window, so a late second order has time to show up before the empty
		// check.
		Collection resultSet = new AutoDbEcsTestMethods().awaitNonEmptyResult(sqlQuery, 15000L);
		assertTrue("No new order should be created for same WA", resultSet.isEmpty());
	}

	// Rows written straight into asc_commands must be returned by the Mule query while fresh, and
	// not after CREATED is pushed one or two days back with a newer command version.
	public void testProcessingOldUnOrderedAscCommands() {
		failIfNoAutoDbOrTeamsEci();
		// Same two adapter types as getCandidateEciAdapterTypes, passed here as varargs.
		String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
		EcsDbDatabaseHelper databaseHelper = new EcsDbDatabaseHelper(eciAdapterId);

		// Create an ASC entry using ECS Database helper 

		String insertSQL = "insert into asc_commands(order_version, command_version, che_id, container_id, STATUS, " +
						   "ORDER_PROGRESS, order_gkey) values(0, 1, 'AO1', 'CO1', 'WORKING', 'PROG', 1)";
		databaseHelper.execute(insertSQL);

		// The fresh row, created at the database's current time, must come back through Mule.
		assertAscCommandsExists(true);

		// Update Command version as well as created time, so that it will be older than threshold.            
		String updateSQL = String.format("update asc_commands set command_version = 2, CREATED = DATEADD" +
										 "(day, -2, SYSDATETIME())" +
										 "where ORDER_GKEY = '1'");
		// Sets command_version to 2 and moves CREATED two days before the database's current time.
		databaseHelper.execute(updateSQL);

		// The aged row must now be absent from the query result.
		assertAscCommandsExists(false);

		// Update with next version
		updateSQL = String.format("update asc_commands set command_version = 3, CREATED = DATEADD" +
								  "(day, -1, SYSDATETIME())" +
								  "where ORDER_GKEY = '1'");
		databaseHelper.execute(updateSQL);

		// Version 3 and a CREATED only one day back must still leave the result empty.
		assertAscCommandsExists(false);
	}

	@NotNull
	@Override
	protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		// Class the base test case uses for its emulation helper.
		return AutoDbEmulationTestHelper.class;
	}

	@Override
	@NotNull
	protected String[] getCandidateEciAdapterTypes() {
		// Used both by the skip check in setUp and by every adapter id lookup.
		return new String[]{"autodb", "teams"};
	}

	// Builds the column map for one ASC command at INITIAL_COMMAND_VERSION; the first test passes
	// a null set time, so ASCCOM_SETTIME is left out.
	private Long insertAscCommand(String inCheId,
								  String inStatus,
								  String inOrigin,
								  String inActualDestination,
								  String inProgress,
								  java.util.Date inLiftTime,
								  java.util.Date inSetTime) {
		Map<String, Object> ascCommandFields = new HashMap<String, Object>(8);

		// The adapter id tells the emulation helper which configured adapter the row belongs to.
		ascCommandFields.put("eciAdapterId", EciConfigurationHelper.getRequiredUniqueAdapterIdForType(getCandidateEciAdapterTypes()));
		ascCommandFields.put("ASCCOM_COMMANDVERSION", INITIAL_COMMAND_VERSION);
		ascCommandFields.put("ASCCOM_CHEID", inCheId);
		ascCommandFields.put("ASCCOM_STATUS", inStatus);
		ascCommandFields.put("ASCCOM_ORIGIN", inOrigin);
		ascCommandFields.put("ASCCOM_ACTUALDESTINATION", inActualDestination);
		ascCommandFields.put("ASCCOM_ORDERPROGRESS", inProgress);
		if (inLiftTime != null) {
			// Converted to java.sql.Date from the epoch milliseconds, the same form the update map
			// in the first test uses.
			java.sql.Date liftTime = new java.sql.Date(inLiftTime.getTime());
			ascCommandFields.put("ASCCOM_LIFTTIME", liftTime);
		}
		if (inSetTime != null) {
			java.sql.Date setTime = new java.sql.Date(inSetTime.getTime());
			ascCommandFields.put("ASCCOM_SETTIME", setTime);
		}
		return insertAscCommand(ascCommandFields);
	}

	/**
	 * Checks if ASC commands exists on ECS side
	 * @param inExpectedPayload - Flag to indicate if its expected to get non-empty Ascommands on ECS
	 */
	private void assertAscCommandsExists(boolean inExpectedPayload) {
		// The ESB client comes from the bean registry rather than the emulation context.
		IESBClient esbClient = (IESBClient)Roastery.getBean("esbClient");
		EsbConfigurationTypeEnum eciMuleContext = EsbConfigurationTypeEnum.CONTROL;
		// Synchronous call with a null payload; the reply is cast to Collection, so the checks
		// below depend on a collection coming back.
		Collection ascCommands = (Collection)esbClient.sendSynchronousNotification(eciMuleContext, QUERY_ASC_COMMANDS_VIA_MULE, null);
		LogUtils.forceLogAtInfo(LOGGER, String.format("ASC_COMMANDS via Mule = %s", ascCommands));
		if (inExpectedPayload) {
			assertTrue("Non-Empty payload was expected for ASC_COMMANDS", !ascCommands.isEmpty());
		} else {
			assertTrue("Empty payload was expected for ASC_COMMANDS", ascCommands.isEmpty());
		}
	}

	@NotNull
	private Map<String, Object> getNextEciOrderUpdateMessageMap() throws InterruptedException {
		// Returns null after MAX_TEST_WAIT_TIME_SEC seconds if no order arrived.
		final Map<String, Object> result = _eciOrdersReceived.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
		if (result != null) {
			return result;
		}
		// fail() throws an AssertionFailedError.
		fail("test failed; timed out while waiting for the order");
		// if we get here the "fail" call above threw an exception; this is to keep the compiler happy
		throw new IllegalStateException();
	}


	private Long insertAscCommand(@NotNull Map<String, Object> inFieldsToInsert) {
		// The helper returns the new row's gkey, and a null gkey fails the test here.
		Long gkey = _autodbCommandEmulationHelper.emulateAscCommandInsert(inFieldsToInsert);
		assertNotNull(gkey);
		LOGGER.debug("Inserted a new ASC commands entry w/ gkey of " + gkey);

		return gkey;
	}

	private void updateAscCommand(@NotNull Long inAscCommandGkey, @NotNull Map<String, Object> inFieldsToUpdate) {
		// The guard skips building the message when debug output is off; setUp raises LOGGER to
		// DEBUG, so it normally runs.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("updating ASC command for unit(%s) with fields(%s)",
					_testData.getUnitId(), inFieldsToUpdate));
		}

		// Sends only the given columns for the row identified by the gkey returned from the
		// insert.
		_autodbCommandEmulationHelper.emulateAscCommandUpdate(inAscCommandGkey, inFieldsToUpdate);
	}

}
