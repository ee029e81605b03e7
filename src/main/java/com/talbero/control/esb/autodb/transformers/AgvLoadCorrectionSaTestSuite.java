/*
 * Checks that an AGV load or unload correction, recorded as an equipment-control event, produces a
 * matching row in the AutoDb agv_container_update table. Each test subscribes a callback to the
 * AutoDb update-available test component. It then purges and recreates the AGV, registers an
 * EcEvent, and waits up to sixty seconds for the callback to see an event whose name starts with
 * table_agv_container. Last, it queries the ECI database to verify the row's CHE id, container id,
 * state and location prefix. The callback and the waiting test thread share one SimpleFuture. The
 * subscription is turned on before the event is registered and is removed in a finally block.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.api.IN4PositionAdapter;
import com.talbero.control.eci.autodb.N4EciPositionOnCheAdapter;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

public class AgvLoadCorrectionSaTestSuite extends AutomationEciEmulationTestCase {

  public AgvLoadCorrectionSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
    CODE_TIMER.report("construction finished");
  }

  /**
   * Load case: AGV68 carrying TEST00068 must end up with CONTAINER_STATE LOADED; returns without
   * failing when ECI is not initialized.
   */
  public void testTestAgvContainerLoad() throws BizViolation {
    if (!isEciInitialized()) {
      LogUtils.forceLogAtInfo(LOGGER, "test skipped because ECI not enabled / initialized");
      return;
    }

    assertAgvContainerLoadOrUnload("AGV68", "TEST00068", true);
  }

  /**
   * Unload case; it uses a different AGV name from the load case because the final query filters
   * on che_id and requires exactly one row.
   */
  public void testTestAgvContainerUnload() throws BizViolation {
    if (!isEciInitialized()) {
      LogUtils.forceLogAtInfo(LOGGER, "test skipped because ECI not enabled / initialized");
      return;
    }

    assertAgvContainerLoadOrUnload("AGV69", "TEST00069", false);
  }

  @Override
  protected void setUp() throws Exception {
    CODE_TIMER.report("setup started");
    super.setUp();
    CODE_TIMER.report("setup complete");
  }

  /**
   * The cast to AutoDbEmulationTestHelper in assertAgvContainerLoadOrUnload depends on this
   * returning that class.
   */
  @Override
  @NotNull
  protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
    return AutoDbEmulationTestHelper.class;
  }

  @Override
  @NotNull
  protected String[] getCandidateEciAdapterTypes() {
    return new String[]
        {
            "autodb",
            "teams"
        };
  }

  /**
   * Drives one end-to-end run, in order: subscribe, purge the CHE, register the event, wait for
   * the AutoDb notification, unsubscribe, then check the table row. inLoadFlag picks both the
   * event type sent and the container state expected.
   */
  private void assertAgvContainerLoadOrUnload(@NotNull String inAgvName,
                                              @NotNull String inUnitName,
                                              boolean inLoadFlag) throws BizViolation {

    CODE_TIMER.report(String.format("test(%s) started", getName()));

    // this object will be completed by the eventCallback
    final SimpleFuture<Void> agvContainerUpdateReady = new SimpleFuture<>();

    // create and register the eventCallback
    final AutoDbEmulationTestHelper autodbEmulationTestHelper =
        (AutoDbEmulationTestHelper) getEciEmulationTestHelper();
    final MuleTestComponent autodbUpdateAvailableTestComponent =
        autodbEmulationTestHelper.getAutoDbUpdateAvailableTestComponent();
    // Runs when the test component receives a message; it reads the EVENT field from the map
    // payload and completes the shared future, which releases the test thread blocked in getValue.
    final EventCallback eventCallback = new EventCallback() {

      @Override
      public void eventReceived(@NotNull MuleEventContext inContext,
                                @Nullable Object inComponent) {

        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("eventCallback received(%s)", inContext.getMessage()));
        }

        final EciMessageAccessor eciMessageAccessor =
            new EciMessageAccessor((Map<String, Object>) inContext.getMessage().getPayload());
        final String eventName = eciMessageAccessor.getEciMessageFieldValue(String.class, "EVENT");

        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("eventName(%s)", eventName));
        }

        // Java assertions are only checked when enabled with -ea; without them a null event name
        // would throw a NullPointerException at startsWith instead.
        assert eventName != null : "null event name";

        // recognize events for any agv_container table
        if (eventName.startsWith("table_agv_container")) {
          if (LOGGER.isDebugEnabled()) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("observed(%s); setting agvContainerUpdateReady", eventName));
          }
          agvContainerUpdateReady.setValue(null);
        }
      }
    };

    if (LOGGER.isDebugEnabled()) {
      LogUtils.forceLogAtInfo(LOGGER, "subscribing to AutoDb update available events");
    }
    // Registering and activating before any event is created means an update produced quickly
    // cannot arrive before the callback is listening.
    autodbUpdateAvailableTestComponent.addEventCallback(eventCallback);
    autodbUpdateAvailableTestComponent.setActive(true);

    try {
      startHibernateAtYard1111();
      try {

        // clean out any leftover db state
        CODE_TIMER.report(String.format("purging test CHE(%s)", inAgvName));
        // Removes the CHE left by an earlier run so the later che_id query sees only rows from
        // this run.
        ControlTestUtils.purgeChe(inAgvName);

        // Ends the session holding the purge and opens a fresh one, so the purge and the event
        // creation happen in separate sessions.
        endHibernate();
        startHibernateAtYard1111();

        // force a ecEvent using the supplied name and load flag
        CODE_TIMER.report(String.format("registering EcEvent for CHE(%s), UNIT(%s), for(%s)", inAgvName, inUnitName, inLoadFlag ? "load" : "unload"));
        registerTestLoadCorrectionEcEvent(inAgvName, inUnitName, inLoadFlag);
      } finally {
        // Ending the session in finally keeps it from staying open when purging or event
        // registration throws.
        endHibernate();
      }

      // wait for the ecsEvent to be observed
      CODE_TIMER.report("waiting for TRIGGER_EVENT_STATUS entry indicating AGV_CONTAINER_UPDATE message was generated");
      // Blocks until the callback sets the value or TESTWAITTIMEOUT_MSEC (60000 ms) passes.
      agvContainerUpdateReady.getValue(TESTWAITTIMEOUT_MSEC, TimeUnit.MILLISECONDS);
      CODE_TIMER.report("detected generation of AGV_CONTAINER_UPDATE message");
    } finally {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("unsubscribing AutoDb update available events");
      }
      // Deactivating and removing in finally stops this callback from reacting to events in later
      // tests, even after a timeout or failure.
      autodbUpdateAvailableTestComponent.setActive(false);
      autodbUpdateAvailableTestComponent.removeEventCallback(eventCallback);
    }

    // give the autodb agent a very short time to complete its business
    sleep(1);

    // check the autodb agv_container_update database table
    // get to a DB object and query the database to check for updates
    CODE_TIMER.report("checking AutoDb AGV_CONTAINER_UPDATE database entry");
    assertAutoDbEntry(inAgvName, inUnitName, inLoadFlag);

    CODE_TIMER.report(String.format("test(%s) complete", getName()));
  }

  /**
   * Builds an AGV CHE and a yard position linked to the AGV's aft carry slot, then records a load
   * or unload EcEvent for the unit on that CHE. It needs an open Hibernate session with thread
   * facility, yard and user context set.
   */
  private void registerTestLoadCorrectionEcEvent(@NotNull String inAgvName, @NotNull String inUnitName, boolean inLoadFlag) {

    final Facility facility = ContextHelper.getThreadFacility();
    assertNotNull(facility);
    final Yard yard = ContextHelper.getThreadYard();
    assertNotNull(yard);
    String yardId = yard.getYrdId();
    assertNotNull(yardId);
    final UserContext userContext = ContextHelper.getThreadUserContext();
    assertNotNull(userContext);

    final Che che = ControlTestUtils.initAhtChe(inAgvName, CheKindEnum.AGV);
    // The adapter describes the AFT carry position and AFT door direction on this CHE; its
    // position string becomes the yard location's operational position id.
    final IN4PositionAdapter n4EciPositionOnCheAdapter =
        new N4EciPositionOnCheAdapter(userContext,
            che.getCheGkey(),
            CarryPositionEnum.AFT,
            DoorDirectionEnum.AFT);

    LocPosition locPosition;
    locPosition =
        LocPosition.resolvePosition(facility,
            LocTypeEnum.YARD,
            yardId,
            "010421.1", // arbitrary location
            null,
            EquipBasicLengthEnum.BASIC20);
    locPosition.updatePosOperationalPosId(n4EciPositionOnCheAdapter.getPosition());

    // The event type follows inLoadFlag: UC1C for a load and UC0C for an unload. It is stamped
    // with the current time and carries the position prepared above.
    EcEvent.create(inLoadFlag ? "UC1C" : "UC0C",
        new Date(),
        che,
        inUnitName,
        "",
        "",
        false,
        null,
        null,
        null,
        null,
        locPosition,
        null,
        false);
  }

  /**
   * Reads agv_container_update for the AGV and requires exactly one row whose fields match the
   * expected CHE, unit and state.
   */
  private void assertAutoDbEntry(@NotNull String inAgvName, @NotNull String inUnitName, boolean inLoadFlag) throws BizViolation {

    EcsDbDatabaseHelper databaseHelper = getEciDbHelper();

    // The AGV name is placed straight into the SQL text, so it must not contain a quote character.
    final String entryQuery = String.format("select * from agv_container_update where che_id in('%s')", inAgvName);
    LogUtils.forceLogAtInfo(LOGGER, String.format("issuing query(%s)", entryQuery));
    final List<Map<String, Object>> resultSet = databaseHelper.queryForList(entryQuery);
    LogUtils.forceLogAtInfo(LOGGER, String.format("results(%s)", resultSet));

    assertEquals(String.format("wrong size of result set returned by(%s)", entryQuery),
        1,
        resultSet.size());
    // Column keys are read in upper case, as the result map returns them.
    final Map<String, Object> dbEntryMap = resultSet.get(0);

    // all of the names are in upper case
    assertEquals("wrong value for CHE_ID",
        inAgvName,
        dbEntryMap.get("CHE_ID"));
    assertEquals("wrong value for CONTAINER_ID",
        inUnitName,
        dbEntryMap.get("CONTAINER_ID"));
    // The expected state comes from the flag: true expects LOADED, false expects UNLOADED.
    assertEquals("wrong container state",
        inLoadFlag ? "LOADED" : "UNLOADED",
        dbEntryMap.get("CONTAINER_STATE"));
    final String dbLocation = (String) dbEntryMap.get("LOCATION");
    assertNotNull("missing location value",
        dbLocation);
    // Only the prefix is checked; for AGV68 the location must start with AGV.AGV68, and anything
    // after that is accepted.
    assertTrue("wrong location value",
        dbLocation.startsWith(String.format("AGV.%s", inAgvName)));
  }

  private static final Logger LOGGER = Logger.getLogger(AgvLoadCorrectionSaTestSuite.class);

  /**
   * Shared timer whose report calls log the progress of construction, setup and each test step.
   */
  private static final CodeTimer CODE_TIMER = new CodeTimer(LOGGER);

  /**
   * Sixty seconds expressed in milliseconds: 60 * 1000 = 60000.
   */
  private static final long TESTWAITTIMEOUT_MSEC = 60 * 1000L;

}
