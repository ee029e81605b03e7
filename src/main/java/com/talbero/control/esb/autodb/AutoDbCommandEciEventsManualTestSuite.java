/*
 * Manual test that feeds one ASC order row into the AutoDb ECI emulation and waits for Control's
 * order-completed bus event. setUp purges ASC, EC event, move event, work instruction and work
 * assignment data, initialises one ASC CHE, then configures and starts the emulation helper.
 * _isInitialized is set only at the end, and testAsc does nothing unless it is true. testAsc
 * collects every bus event through a callback, completes a future on ECI_ASC_ORDER_COMPLETED,
 * inserts the row and waits up to 30 seconds. tearDown calls the helper's tearDown even when setUp
 * returned early.
 */
package com.talbero.control.esb.autodb;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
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
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * This test tests ECI events to AutoDb.
 */
public class AutoDbCommandEciEventsManualTestSuite extends BaseArgoTestCase {

  public AutoDbCommandEciEventsManualTestSuite(@NotNull String inTestName) {
    super(inTestName);
    // Logs a timer report as each test instance is created.
    _codeTimer.report(String.format("CREATED Test Suite(%s) Instance", inTestName));
  }

  /**
   * Simple test inserts an ASC order and waits for the order completed event.
   *
   * @throws BizViolation if it happens
   */
  public void testAsc() throws BizViolation {
    // Returns without running when setUp stopped early, for example because no autodb or teams
    // adapter is configured.
    if (!isInitialized()) {
      return;
    }

    // we collect here all our test relevant bus events
    final List<IBusEvent> busEventList = new LinkedList<>();
    // Receives the value of the completed event's primary key field; the test only waits on it and
    // ignores the value.
    final SimpleFuture<Object> completionFuture = new SimpleFuture<>();
    // attach an event message collector
    _autodbEmulationTestHelper.attachTestComponents(new EventCallback() {
      @Override
      public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
        MuleMessage message = inContext.getMessage();
        Object payload = message.getPayload();
        IBusEvent busEvent = (IBusEvent) payload;

        LogUtils.forceLogAtInfo(LOGGER, String.format("received event bus message(%s): %s", busEvent.getEventType(), busEvent));

        // collect all events in this list for reference later
        busEventList.add(busEvent);
        // test for completed event here, so we can stop testing asap
        if (BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(busEvent.getEventType())) {
          // The first matching event fills the future; later events are still collected in
          // busEventList.
          completionFuture.setValue(busEvent.getFieldValue(busEvent.getPrimaryKeyField()));
        }
      }
    }, EventBusTestUtils.getTestComponent());

    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
    // create an ASC order
    final EcsDbDatabaseHelper databaseHelper = _autodbEmulationTestHelper.getEciDatabaseHelper(eciAdapterId);
    // Fields of the order row; see the matching value list below.
    final String fieldList = "order_version, command_version, che_id, container_id, container_wi_ref, wa_ref, status, orig_vehicle_type, planned_destination";
    // Gives order_version 1, command_version 0, che ASC01, container co1, container_wi_ref 123,
    // wa_ref 345, status ENTERED, orig_vehicle_type 0 without quotes, and planned destination
    // WSRACK.
    String valueList = String.format(
        "1, 0, '%s', 'co1', 123, 345, '%s', %s, '%s'", TEST_ASC_NAME, "ENTERED", (short) 0, "WSRACK");
    databaseHelper.execute(String.format("insert into asc_orders(%s) values(%s)", fieldList, valueList));

    // wait for order complete (or for timeout)
    try {
      // Per the catch below, a timeout raises BizFailure, which turns into a test failure.
      completionFuture.getValue(30, TimeUnit.SECONDS);
    } catch (BizFailure bizFailure) {
      fail("test timed out");
      return;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("received events: '%s'", busEventList));
    }
  }

  @Override
  protected void setUp() throws Exception {
    // Runs first, so the base test setup is done even when the adapter check below returns early.
    super.setUp();

    final String[] supportedEciAdapterTypes = {"autodb", "teams"};
    if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(supportedEciAdapterTypes)) {
      return;
    }

    // we do only some minimum of manual test data setup...
    startHibernateAtYard1111();
    // Purges and initialises data inside one hibernate session, leaving ASC01 as the only ASC set
    // up, in UNASSIGNED state.
    ControlTestUtils.purgeAllAscs();
    ControlTestUtils.purgeAllEcEvents();
    ControlTestUtils.purgeAllMoveEvents();
    ControlTestUtils.purgeAllWorkInstructions();
    ControlTestUtils.purgeAllWorkAssignments();
    ControlTestUtils.initAscChe(TEST_ASC_NAME, "UNASSIGNED");
    endHibernate();

    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(supportedEciAdapterTypes);
    // Options are set before the helper's setUp, which receives the test class, test name and
    // adapter id.
    _autodbEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
    _autodbEmulationTestHelper.setUp(getClass(), getName(), eciAdapterId);
    _autodbEmulationTestHelper.startEmulationScenario();
    _autodbEmulationTestHelper.setupLogAnalysis();
    // Set only after the emulation scenario and log analysis have started, so a failure in any
    // earlier step leaves testAsc inactive.
    _isInitialized = true;

    _codeTimer.report(String.format("BEGIN Test(%s)", getName()));
  }

  @Override
  protected void tearDown() throws BizViolation {
    // Called before super.tearDown(); any exception from super.tearDown() is rethrown as a
    // BizViolation.
    _autodbEmulationTestHelper.tearDown();
    _codeTimer.report(String.format("END Test(%s)", getName()));
    try {
      super.tearDown();
    } catch (Exception exception) {
      throw wrappedException(exception);
    }
  }

  @NotNull
  private static BizViolation wrappedException(@NotNull Throwable inException) {
    return BizViolation.create(ControlPropertyKeys.INFO, inException, null, null,
        new Object[]{String.format("unhandled exception encountered: '%s'", inException.getMessage())});
  }

  /**
   * Logs at forced info level when the test will be skipped, then returns the flag.
   */
  private boolean isInitialized() {
    if (!_isInitialized) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: test(%s) not initialized; will not run", getName()));
    }
    return _isInitialized;
  }

  // -----------------------------------------------------------------------
  // Members
  // -----------------------------------------------------------------------
  @NotNull
  private static final Logger LOGGER = Logger.getLogger(AutoDbCommandEciEventsManualTestSuite.class);
  /**
   * CHE name used by both setUp and the inserted order row.
   */
  private static final String TEST_ASC_NAME = "ASC01";

  @NotNull
  private final EciEmulationTestHelper _autodbEmulationTestHelper = new AutoDbEmulationTestHelper();

  @NotNull
  private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.INFO);

  /**
   * False until setUp completes.
   */
  private boolean _isInitialized;
}
