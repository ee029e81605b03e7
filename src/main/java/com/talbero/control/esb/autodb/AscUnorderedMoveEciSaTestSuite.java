/*
 * Checks that when an emulated ECS reports an unordered ASC move as command rows, Control issues
 * an order, keeps the work assignment open until the command is complete, then completes it and
 * moves the unit to the destination. setUp puts a collecting order processor into the emulation
 * context before super.setUp(), so each order Control sends lands in _eciOrdersReceived. It then
 * builds the command emulation helper from the context's ESB configuration type and the single
 * "autodb"/"teams" adapter id. Each test inserts and sometimes updates an ASC command through that
 * helper and takes the resulting order from the queue. It then waits for a bus event and checks
 * the work assignment and unit position inside a hibernate session.
 */
package com.talbero.control.esb.autodb;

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
import java.sql.Date;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Verifies when an ECS Asc command is issued and received by Control, Control keeps the work assignment active until the ASC command is complete
 */
public class AscUnorderedMoveEciSaTestSuite extends AutomationEciEmulationTestCase {

  /**
   * Creates a new test.
   *
   * @param inTestName a non-null string to identify the test.
   */
  public AscUnorderedMoveEciSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Installs the collecting order processor and sets up the ASC command emulation.
   */
  @Override
  protected void setUp() throws Exception {
    // When neither adapter type is configured, setUp returns before super.setUp(), so
    // _autodbCommandEmulationHelper stays null.
    if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
      return;
    }

    // convenience
    IEciEmulationOrderProcessor collectingEciEmulationOrderProcessor =
        EciEmulationTestHelper.createCollectingEciEmulationOrderProcessor(_eciOrdersReceived, "asc_orders");

    // context
    EciEmulationContext eciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();

    // context setup
    eciEmulationContext.setEciEmulationOrderProcessor(collectingEciEmulationOrderProcessor);

    // all that pesky extra
    super.setUp();

    // Read only after super.setUp(), which runs after the order processor has been installed.
    EsbConfigurationTypeEnum eciEmulationConfigurationTypeEnum = eciEmulationContext.getEsbConfigurationTypeEnum();

    assertNotNull(eciEmulationConfigurationTypeEnum);

    // The adapter id comes from the same candidate types as the ids that insertAscCommand and the
    // first test put in their field maps, so inserts and updates target one adapter.
    _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(eciEmulationConfigurationTypeEnum,
        EciConfigurationHelper.getRequiredUniqueAdapterIdForType(getCandidateEciAdapterTypes()));

    AutomationTestUtils.enableWorkFlows();
    
    // Raised so the debug messages from insertAscCommand, updateAscCommand and the event callback
    // are written.
    LOGGER.setLevel(Level.DEBUG);

  }

  /**
   * insertAscCommand never puts an order gkey field in its map, so the command reaches Control
   * with no order reference; it is inserted as WORKING and later updated to COMPLETE.
   */
  public void testUnorderedMoveWithNullOrderGkeyInCommands() throws BizViolation, InterruptedException {
    if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
      return;
    }

    // setup
    startHibernateAtYard1111();
    _testData.reset();
    // Starts listening for the put CHE's IDLE EC event before the command exists; the waitForEvent
    // call after completion waits on it.
    ControlTestUtils.listenForEvent(_testData.getPutChe().getCheShortName(), "IDLE", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
    endHibernate();

    // tell Control that the ASC is performing an unordered move
    Long commandGkey = insertAscCommand(_testData.getCarryCheName(),
                                        "WORKING",
                                        _testData.getOriginPositionEcsFormat(),
                                        "ASCSPREADER." + _testData.getCarryCheName(),
                                        "UNDEFINED",
                                        ArgoUtils.timeNow(),
                                        null);

    // verify Control issued an order for an unordered move
    Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();
    // Read through Number because the map holds Object values, so any numeric type stored there
    // converts to a long gkey.
    long waGkey = ((Number)orderMap.get("ASCORD_WAREF")).longValue();

    // complete the move
    Map<String, Object> fieldsToUpdate = new HashMap<>(8);
    fieldsToUpdate.put("eciAdapterId", EciConfigurationHelper.getRequiredUniqueAdapterIdForType(getCandidateEciAdapterTypes()));
    fieldsToUpdate.put("ASCCOM_STATUS", "COMPLETE");
    int commandVersion = INITIAL_COMMAND_VERSION;
    // The update carries version INITIAL_COMMAND_VERSION + 1, for example 1 + 1 = 2, one above the
    // version written on insert.
    fieldsToUpdate.put("ASCCOM_COMMANDVERSION", commandVersion + 1);
    // Converts the current time's milliseconds into a java.sql.Date for the set time column.
    fieldsToUpdate.put("ASCCOM_SETTIME", new Date(ArgoUtils.timeNow().getTime()));
    fieldsToUpdate.put("ASCCOM_ACTUALDESTINATION", _testData.getDestinationPositionEcsFormat());

    // This turns the WORKING command into COMPLETE at the destination, the step that should end
    // the work assignment.
    updateAscCommand(commandGkey, fieldsToUpdate);

    // wait for Control to see the completion
    BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), new BusEventMatcher(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName()));
    // Waits up to MAX_WAIT_TIME seconds; poll returns null on timeout, which the next assertion
    // reports as a failure.
    IBusEvent foundAscOrderCompletedEvent = busEventQueue.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
    assertNotNull("time out waiting for event ", foundAscOrderCompletedEvent);
    assertEquals("Wrong message ", BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName(), foundAscOrderCompletedEvent.getEventType());

    // verify CHE is available and the work assignment has completed
    startHibernateAtYard1111();
    ControlTestUtils.waitForEvent(_testData.getPutChe().getCheShortName(), "IDLE", 5, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
    // Looks up the work assignment by the gkey taken from the order, and requires it to be
    // COMPLETED and the unit's last yard slot to equal the destination.
    assertEquals(WaStatusEnum.COMPLETED, WorkAssignment.hydrate(waGkey).getWorkassignmentStatusEnum());
    assertEquals(_testData.getDestination(), _testData.getUfv().getLastYardPosition().getPosSlot());
    endHibernate();
  }

  /**
   * The command is inserted already COMPLETE, with origin, destination, lift time and set time, so
   * no update step follows.
   */
  public void testUnorderedMoveWithCompleteCommand() throws BizViolation, InterruptedException {
    if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
      return;
    }

    // setup
    startHibernateAtYard1111();
    _testData.reset();
    // Precondition after reset: the unit starts at the origin, so the final position check shows
    // that a move took place.
    assertEquals(_testData.getOrigin(), _testData.getUfv().getLastYardPosition().getPosSlot());
    ControlTestUtils.listenForEvent(_testData.getPutChe().getCheShortName(), "IDLE", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
    endHibernate();

    // Subscribed before the insert, because here the completion event can follow the insert
    // directly with no update in between.
    BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), new BusEventMatcher(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName()));

    // tell Control that the ASC is performing an unordered move
    insertAscCommand(_testData.getCarryCheName(),
                     "COMPLETE",
                     _testData.getOriginPositionEcsFormat(),
                     _testData.getDestinationPositionEcsFormat(),
                     "UNDEFINED",
                     ArgoUtils.timeNow(),
                     ArgoUtils.timeNow());

    // verify Control issued an order for an unordered move
    Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();
    // Gkey of the work assignment named in the order; it is checked after completion.
    long waGkey = ((Number)orderMap.get("ASCORD_WAREF")).longValue();

    // wait for Control to see the completion
    IBusEvent foundAscOrderCompletedEvent = busEventQueue.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
    assertNotNull("time out waiting for event ", foundAscOrderCompletedEvent);
    assertEquals("Wrong message ", BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName(), foundAscOrderCompletedEvent.getEventType());

    // verify CHE is available and the work assignment has completed
    startHibernateAtYard1111();
    ControlTestUtils.waitForEvent(_testData.getPutChe().getCheShortName(), "IDLE", 5, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
    assertEquals(WaStatusEnum.COMPLETED, WorkAssignment.hydrate(waGkey).getWorkassignmentStatusEnum());
    assertEquals(_testData.getDestination(), _testData.getUfv().getLastYardPosition().getPosSlot());
    endHibernate();
  }

  /**
   * Inserts a completed unordered command, waits for the work assignment to reach COMPLETED, then
   * checks that asc_orders holds no second order for that work assignment.
   */
  public void testWaCompletionForUnorderedMoveDoesNotCreateNewOrder() throws BizViolation, InterruptedException {
    if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
      return;
    }

    // setup
    startHibernateAtYard1111();
    _testData.reset();
    endHibernate();

    // Filled from the Mule event callback; the test thread blocks on it below.
    final SimpleFuture<Serializable> testResultCollector = new SimpleFuture<>();
    getTestComponent().setEventCallback(new EventCallback() {

      @SuppressWarnings("judgement_day_test_case")
      @Override
      public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
        MuleMessage message = inContext.getMessage();
        Object payload = message.getPayload();
        Assert.assertTrue(payload instanceof IBusEvent);
        IBusEvent busEvent = (IBusEvent)payload;
        LOGGER.debug("Received BusEvent " + busEvent);
        // Matches only DB_ENTITY_UPDATED events for a WorkAssignment whose status field is
        // COMPLETED, and stores that entity's primary key.
        if (((BusEventTypeEnum.DB_ENTITY_UPDATED.getKey()).equals(busEvent.getEventType()))
            && ("WorkAssignment".equals(busEvent.getPrimaryEntityName())) && (WaStatusEnum.COMPLETED.equals(busEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)))) {
          testResultCollector.setValue(busEvent.getEntityPrimaryKey());
        }
        LOGGER.debug("context message from transformer" + inContext.getMessage());
      }
    });

    // tell Control that the ASC is performing an unordered move
    insertAscCommand(_testData.getCarryCheName(),
                     "COMPLETE",
                     _testData.getOriginPositionEcsFormat(),
                     _testData.getDestinationPositionEcsFormat(),
                     "UNDEFINED",
                     ArgoUtils.timeNow(),
                     ArgoUtils.timeNow());

    // verify Control issued an order for an unordered move
    Map<String, Object> orderMap = getNextEciOrderUpdateMessageMap();
    // Gkey of the first order, kept so the query below can exclude it.
    Serializable orderGkey = (Serializable)orderMap.get("ASCORD_ORDERGKEY");
    //Wait here for testComponent to catch the event
    Serializable waGkey = (Serializable)testResultCollector.getValue(MAX_WAIT_TIME, TimeUnit.SECONDS);
    assertNotNull(waGkey);

    //
    // verify the work assignment has completed but no new job has been created
    //
    startHibernateAtYard1111();
    WorkAssignment wa = WorkAssignment.hydrate(waGkey);
    assertNotNull("Work assignment should not be null", wa);
    assertEquals("Work assignment status should be ", WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
    endHibernate();
    // Selects rows that share the work assignment but have a different order gkey; for example,
    // order gkey 10 and wa gkey 20 give "where ORDER_GKEY != '10' and WA_REF = '20'".
    String sqlQuery =
        String.format("select * from %s where ORDER_GKEY != '%s' and WA_REF = '%s'", "asc_orders", orderGkey, waGkey);
    // Waits up to the given limit for such a row to appear; the test passes only if none does.
    Collection resultSet = new AutoDbEcsTestMethods().awaitNonEmptyResult(sqlQuery, 15000L);
    assertTrue("No new order should be created for same WA", resultSet.isEmpty());

  }

  /**
   * Writes to asc_commands with raw SQL and checks what the Mule ASC command query returns. A new
   * row must be returned, and the same row backdated to two days and then one day old, each time
   * with a higher command version, must not be.
   */
  public void testProcessingOldUnOrderedAscCommands() {
    if (isTestSkippedBecauseEciNotEnabled(LOGGER)) {
      return;
    }
    // Adapter id for the two candidate types; it selects the database that the helper's SQL runs
    // against.
    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
    final EcsDbDatabaseHelper databaseHelper = new EcsDbDatabaseHelper(eciAdapterId);

    final String scriptToAscOrder = "insert into asc_commands(order_version, command_version, che_id, container_id, STATUS, ORDER_PROGRESS, order_gkey) " +
                                    "values(0, 1, 'AO1', 'CO1', 'WORKING', 'PROG', 1)";
    databaseHelper.execute(scriptToAscOrder);
    // Right after the insert, with CREATED left to its default, the Mule query must return a
    // non-empty result.
    assertAscCommandsExists(true);

    String updateAsOldScript = String.format(
        "update asc_commands set command_version = 2, CREATED = DATEADD(day, -2, SYSDATETIME())" +
        "where ORDER_GKEY = '1'"
    );
    // Version raised to 2 and CREATED moved two days back; the query is then expected to return
    // nothing.
    databaseHelper.execute(updateAsOldScript);
    assertAscCommandsExists(false);

    updateAsOldScript = String.format(
        "update asc_commands set command_version = 3, CREATED = DATEADD(day, -1, SYSDATETIME())" +
        "where ORDER_GKEY = '1'"
    );
    // Version raised to 3 and CREATED set one day back; the query is still expected to return
    // nothing.
    databaseHelper.execute(updateAsOldScript);

    assertAscCommandsExists(false);

  }

  @NotNull
  @Override
  protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
    return AutoDbEmulationTestHelper.class;
  }

  @Override
  @NotNull
  protected String[] getCandidateEciAdapterTypes() {
    // Shared by setUp, the skip check and every adapter id lookup in this class.
    return new String[]{"autodb", "teams"};
  }

  /**
   * Builds the field map for one new command at INITIAL_COMMAND_VERSION and returns the gkey of
   * the inserted row. Lift and set times go in only when they are non-null; the first test passes
   * a null set time, so the map has no ASCCOM_SETTIME key. Times become java.sql.Date values built
   * from their milliseconds.
   */
  private Long insertAscCommand(String inCheId, String inStatus, String inOrigin, String inActualDestination, String inProgress, java.util.Date inLiftTime, java.util.Date inSetTime) {
    Map<String, Object> ascCommandFields = new HashMap<>(8);
    ascCommandFields.put("eciAdapterId", EciConfigurationHelper.getRequiredUniqueAdapterIdForType(getCandidateEciAdapterTypes()));
    ascCommandFields.put("ASCCOM_COMMANDVERSION", INITIAL_COMMAND_VERSION);
    ascCommandFields.put("ASCCOM_CHEID", inCheId);
    ascCommandFields.put("ASCCOM_STATUS", inStatus);
    ascCommandFields.put("ASCCOM_ORIGIN", inOrigin);
    ascCommandFields.put("ASCCOM_ACTUALDESTINATION", inActualDestination);
    ascCommandFields.put("ASCCOM_ORDERPROGRESS", inProgress);
    if (inLiftTime != null) {
      java.sql.Date liftTime = new Date(inLiftTime.getTime());
      ascCommandFields.put("ASCCOM_LIFTTIME", liftTime);
    }
    if (inSetTime != null) {
      java.sql.Date setTime = new Date(inSetTime.getTime());
      ascCommandFields.put("ASCCOM_SETTIME", setTime);
    }

    // Hands the map to the overload that does the insert through the emulation helper.
    return insertAscCommand(ascCommandFields);
  }

  /**
   * Runs the query named by QUERY_ASC_COMMANDS_VIA_MULE as a synchronous notification in the
   * CONTROL ESB context with a null payload. The result is cast to a collection of row maps. The
   * flag decides whether the test requires a non-empty or an empty result.
   */
  private void assertAscCommandsExists(boolean inExpectedPayload) {
    IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
    EsbConfigurationTypeEnum eciMuleContext = EsbConfigurationTypeEnum.CONTROL;
    //noinspection unchecked
    Collection<Map<String, Object>> ascCommands = (Collection<Map<String, Object>>)esbClient.sendSynchronousNotification(eciMuleContext, QUERY_ASC_COMMANDS_VIA_MULE, null);
    LogUtils.forceLogAtInfo(LOGGER, String.format("ASC_COMMANDS via Mule = %s", ascCommands));
    if (inExpectedPayload) {
      assertTrue("Non-Empty payload was expected for ASC_COMMANDS", !ascCommands.isEmpty());
    } else {
      assertTrue("Empty payload was expected for ASC_COMMANDS", ascCommands.isEmpty());
    }
  }

  @NotNull
  private Map<String, Object> getNextEciOrderUpdateMessageMap() throws InterruptedException {
    // Each call takes the next collected order, in arrival order, waiting up to MAX_WAIT_TIME
    // seconds; on a null result the test fails.
    Map<String, Object> result = _eciOrdersReceived.poll(MAX_WAIT_TIME, TimeUnit.SECONDS);
    if (result != null) {
      return result;
    }
    fail("test failed; timed out while waiting for the order");
    throw new IllegalStateException(); // unreachable, fail() throws
  }

  private Long insertAscCommand(@NotNull Map<String, Object> inFieldsToInsert) {
    // The emulation helper returns the new command's gkey; a null gkey fails the test here.
    Long gkey = _autodbCommandEmulationHelper.emulateAscCommandInsert(inFieldsToInsert);
    assertNotNull(gkey);


    LOGGER.debug("Inserted a new ASC commands entry w/ gkey of " + gkey);

    return gkey;
  }

  /**
   * Only the debug message uses _testData; the update itself is keyed by the command gkey alone.
   */
  private void updateAscCommand(@NotNull Long inAscCommandGkey, @NotNull Map<String, Object> inFieldsToUpdate) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("updating ASC command for unit(%s) with fields(%s)", _testData.getUnitId(), inFieldsToUpdate));
    }
    _autodbCommandEmulationHelper.emulateAscCommandUpdate(inAscCommandGkey, inFieldsToUpdate);
  }



  // -----------------------------------------------------------------------
  // Members
  // -----------------------------------------------------------------------
  private static final Logger LOGGER = Logger.getLogger(AscUnorderedMoveEciSaTestSuite.class);
  /**
   * In seconds; used for every queue poll and future wait in the tests.
   */
  private static final int MAX_WAIT_TIME = 300; // in seconds for tests
  /**
   * Version written by insertAscCommand; the first test sends one more than this on its update.
   */
  private static final int INITIAL_COMMAND_VERSION = 1;
  /**
   * Query key passed to the ESB client by assertAscCommandsExists.
   */
  private static final String QUERY_ASC_COMMANDS_VIA_MULE = "jdbc://selectAscCommandUpdatesQueryKey";

  /**
   * Unbounded queue that the collecting order processor installed in setUp fills, and that
   * getNextEciOrderUpdateMessageMap drains.
   */
  private final BlockingQueue<Map<String, Object>> _eciOrdersReceived = new LinkedBlockingQueue<>();
  /**
   * Shared single-container move data; each test calls reset() on it inside a hibernate session
   * before running.
   */
  private final BaseSingleCntrMoveTestData _testData = BasicIntraBlockJobTestData.getTestData();

  /**
   * Set in setUp only after the adapter type check passes.
   */
  private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;
}
