/*
 * Integration tests that write rows straight into the QC_COMMANDS table and check which bus events
 * the ECI transformer publishes in response. Each test first resets the shared vessel-load test
 * data. It then truncates QC_COMMANDS and registers a blocking queue that collects matching future
 * bus events. Only after that does it insert the row, so no event can be produced before the
 * listener exists. Results are read with a timed poll of up to MAX_TEST_WAIT_TIME_SEC seconds per
 * expected event, and a null from the poll means a timeout.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.database.SqlTableInsertionHelper;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.esb.autodb.transformers.QcCommandsEventGenerator;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.util.MapBuilder;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ALL")
public class QcCommandsTransformerSaTestSuite extends AutoDbTestCase {

  /**
   * Takes the JUnit test name, which setUp and tearDown later report through getName().
   */
  public QcCommandsTransformerSaTestSuite(@NotNull  final String inTestName) {
    super(inTestName);
  }


  /**
   * With no prior work assignment, a COMPLETE row must yield exactly one event,
   * ECI_QC_UNIDENTIFIED_HANDLED, that carries a COMPLETED work-assignment status.
   */
  public void testQcUnidentifiedHandledCompletedNoWa() throws BizViolation, InterruptedException {
    failIfNoAutoDbOrTeamsEci();
    // The reset runs in its own Hibernate session before any row is inserted, so each test starts
    // from the same load data.
    resetTestData();

    assertQcUnidentifiedHandledCompletedGenerates(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName());
  }


  /**
   * Dispatching a QC assignment first changes the expected outcome. The same COMPLETE row must now
   * produce ECI_QC_CONTAINER_HANDLED and then ECI_QC_ORDER_COMPLETED, because the helper compares
   * the polled events with this list position by position.
   */
  public void testQcUnidentifiedHandledCompletedWithWa() throws BizViolation, InterruptedException {
    failIfNoAutoDbOrTeamsEci();
    resetTestData();

    startHibernateAtYard1111();

    // issue qc assignment
    getControlDispatcher().dispatchQcAssignment(
      _loadData.getPutChe(),
      _loadData.getQcRefId(),
      String.valueOf(_loadData.getQcTransId()),
      _loadData.getUnitId(),
      null,
      null,
      ArgoUtils.timeNow());

    // The session that issued the assignment is closed before the helper inserts the QC_COMMANDS
    // row.
    endHibernate();

    assertQcUnidentifiedHandledCompletedGenerates(
      BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName(),
      BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getName()
    );
  }

  /**
   * Inserts a WORKING row carrying MEASURED_WEIGHT_KG. It checks that the resulting
   * ECI_QC_UNIDENTIFIED_HANDLED event names QC101 and reports the weight 23456.
   */
  public void testQcUnidentifiedHandledMeasuredWeight() throws BizViolation, InterruptedException {
    failIfNoAutoDbOrTeamsEci();
    resetTestData();

    final DbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
    autodbEciTestMethods.truncateDbEcsTables("QC_COMMANDS");

    // The queue matches on event type alone, unlike the completion helper, which also filters on
    // work-assignment status.
    final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
      getTestComponent(),
      new BusEventMatcher(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName()));

    final Map<String, Object> qcCommandsEntryWithMeasuredWeight = (new MapBuilder<>(new HashMap<String, Object>(16)))
      .put("COMMAND_VERSION", 1)
      .put("QC_ID", "QC101")
      .put("REFERENCE_ID", "QC101_TEST0000001_REF")
      .put("PRESUMED_CONTAINER_ID", "TEST0000001")
      .put("WORK_QUEUE", "03A-LOAD")
      .put("STATUS", "WORKING")
      .put("CONTAINER_LAST_LOCATION", "YARD.01ASC.1.014.1")
      .put("CONTAINER_ORIG_LOCATION", "YARD.01ASC.1.014.1")
      .put("CONTAINER_CURR_LOCATION", "VESSEL.C11.01.01.82")
      .put("CONTAINER_LENGTH", UNIT_LENGTH)
      .put("TRANSACTION_ID", BasicVesselLoadJobTestData.QC_TRANS_ID)
      .put("MEASURED_WEIGHT_KG", UNIT_MEASURED_WEIGHT_KG)
      .put("TRANSACTION_REF", BasicVesselLoadJobTestData.QC_TRANS_REF)
      .getMap();
    // The insert's column list is built from the same map's key set, so column names and values
    // come from one source whatever order the HashMap iterates in.
    final SqlTableInsertionHelper sqlTableInsertionHelper = new SqlTableInsertionHelper(
      autodbEciTestMethods.getDatabaseHelper().getDataSource(),
      "QC_COMMANDS",
      qcCommandsEntryWithMeasuredWeight.keySet().toArray(new String[qcCommandsEntryWithMeasuredWeight.size()]));

    sqlTableInsertionHelper.insertRecord(qcCommandsEntryWithMeasuredWeight);

    // Now that we've inserted the QC_COMMANDS entry, wait for the message to appear
    // on the bus

    final IBusEvent firstBusEvent = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);

    // poll returns null once the wait expires, and this assertion turns that into a timeout
    // failure.
    assertNotNull("timed out without receiving expected event", firstBusEvent);

    assertQcUnidentifiedHandledMeasuredWeight(firstBusEvent);
  }

  /**
   * Inserts the same WORKING row as the measured-weight test. Here it checks that the event's
   * ECI_TRANSACTION_ID carries the TRANSACTION_REF column value, compared as the string form of
   * QC_TRANS_REF, rather than the TRANSACTION_ID value.
   */
  public void testTransactionRefPublishedInTranId() throws BizViolation, InterruptedException {
    failIfNoAutoDbOrTeamsEci();
    resetTestData();

    final DbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
    autodbEciTestMethods.truncateDbEcsTables("QC_COMMANDS");

    final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
      getTestComponent(),
      new BusEventMatcher(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName()));

    final Map<String, Object> qcCommandsEntryWithMeasuredWeight = (new MapBuilder<>(new HashMap<String, Object>(16)))
      .put("COMMAND_VERSION", 1)
      .put("QC_ID", "QC101")
      .put("REFERENCE_ID", "QC101_TEST0000001_REF")
      .put("PRESUMED_CONTAINER_ID", "TEST0000001")
      .put("WORK_QUEUE", "03A-LOAD")
      .put("STATUS", "WORKING")
      .put("CONTAINER_LAST_LOCATION", "YARD.01ASC.1.014.1")
      .put("CONTAINER_ORIG_LOCATION", "YARD.01ASC.1.014.1")
      .put("CONTAINER_CURR_LOCATION", "VESSEL.C11.01.01.82")
      .put("CONTAINER_LENGTH", UNIT_LENGTH)
      .put("TRANSACTION_ID", BasicVesselLoadJobTestData.QC_TRANS_ID)
      .put("MEASURED_WEIGHT_KG", UNIT_MEASURED_WEIGHT_KG)
      .put("TRANSACTION_REF", BasicVesselLoadJobTestData.QC_TRANS_REF)
      .getMap();
    final SqlTableInsertionHelper sqlTableInsertionHelper = new SqlTableInsertionHelper(
      autodbEciTestMethods.getDatabaseHelper().getDataSource(),
      "QC_COMMANDS",
      qcCommandsEntryWithMeasuredWeight.keySet().toArray(new String[qcCommandsEntryWithMeasuredWeight.size()]));

    sqlTableInsertionHelper.insertRecord(qcCommandsEntryWithMeasuredWeight);

    // Now that we've inserted the QC_COMMANDS entry, wait for the message to appear
    // on the bus

    final IBusEvent firstBusEvent = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);

    assertNotNull("timed out without receiving expected event", firstBusEvent);

    assertEquals(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName(), firstBusEvent.getEventType());
    // check that the transaction id field was populated with the transaction ref
    assertEquals(BasicVesselLoadJobTestData.QC_TRANS_REF.toString(), firstBusEvent.getFieldValue(EciBizMetafield.ECI_TRANSACTION_ID));
  }


  // --------------------------------------------------------------------------
  @Override
  protected void setUp() throws Exception {
    // Raises logging for this suite and for the QC commands event generator to DEBUG, so each
    // test's event flow shows in the log.
    super.setUp();

    _codeTimer.report("BEGIN test: " + getName());

    Logger.getLogger(QcCommandsTransformerSaTestSuite.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(QcCommandsEventGenerator.class.getName()).setLevel(Level.DEBUG);

    if (isEciInitialized()) {
      _isInitialized = true;
    }
  }

  @Override
  protected void tearDown() throws Exception {
    // Reports the end of the test before the base class tears down.
    _codeTimer.report("END test: " + getName());
    super.tearDown();
  }

  /**
   * Collects every mismatched field before failing, so a single failure message names both a wrong
   * CHE short name and a wrong weight.
   */
  private static void assertQcUnidentifiedHandledMeasuredWeight(@NotNull final IBusEvent inBusEvent) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("assertQcUnidentifiedHandledMeasuredWeight(%s)", inBusEvent));
    }

    assertEquals(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName(), inBusEvent.getEventType());

    final Collection<MetafieldId> mismatchedFields = new ArrayList<>(16);

    if (!"QC101".equals(inBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME))) {
      mismatchedFields.add(ArgoField.CHE_SHORT_NAME);
    }

    final Object measuredWightObj = inBusEvent.getFieldValue(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
    // The bus value may arrive as any Number subtype, so it is narrowed to int before comparing. A
    // Long 23456 or a Double 23456.0 both pass, while a missing value gives null and counts as a
    // mismatch.
    final Integer measuredWeightInt = (measuredWightObj == null) ? null : ((Number) measuredWightObj).intValue();

    if (!new Integer(UNIT_MEASURED_WEIGHT_KG).equals(measuredWeightInt)) {
      mismatchedFields.add(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
    }

    if (!mismatchedFields.isEmpty()) {
      fail(String.format("detected mis-matched field values(%s)", mismatchedFields));
    }
    LogUtils.forceLogAtInfo(LOGGER, "confirmed expected measured weight values");
  }

  /**
   * Shared body of the completion tests. The matcher admits only events of the given types whose
   * work-assignment status is COMPLETED. The helper then expects exactly one such event per given
   * type, in the given order, and no more.
   */
  private void assertQcUnidentifiedHandledCompletedGenerates(
    @NotNull final String... inExpectedBusEventTypes) throws InterruptedException {
    final DbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
    autodbEciTestMethods.truncateDbEcsTables("QC_COMMANDS");

    final BusEventMatcher busEventMatcher = new BusEventMatcher(inExpectedBusEventTypes);
    busEventMatcher.setMetafieldValuePairs(new MetafieldValuePair(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED));

    final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
      getTestComponent(),
      busEventMatcher);

    // STATUS is COMPLETE here, whereas the measured-weight tests use WORKING. No
    // MEASURED_WEIGHT_KG column is set.
    final Map<String, Object> newQcCommandsEntryMap = (new MapBuilder<>(new HashMap<String, Object>(16)))
      .put("COMMAND_VERSION", 1)
      .put("QC_ID", "QC101")
      .put("REFERENCE_ID", "QC101_TEST0000001_REF")
      .put("PRESUMED_CONTAINER_ID", "TEST0000001")
      .put("WORK_QUEUE", "03A-LOAD")
      .put("STATUS", "COMPLETE")
      .put("CONTAINER_LAST_LOCATION", "YARD.01ASC.1.014.1")
      .put("CONTAINER_ORIG_LOCATION", "YARD.01ASC.1.014.1")
      .put("CONTAINER_CURR_LOCATION", "VESSEL.C11.01.01.82")
      .put("CONTAINER_LENGTH", UNIT_LENGTH)
      .put("TRANSACTION_ID", BasicVesselLoadJobTestData.QC_TRANS_ID)
      .put("TRANSACTION_REF", BasicVesselLoadJobTestData.QC_TRANS_ID)
      .getMap();

    final SqlTableInsertionHelper sqlTableInsertionHelper = new SqlTableInsertionHelper(
      autodbEciTestMethods.getDatabaseHelper().getDataSource(),
      "QC_COMMANDS",
      newQcCommandsEntryMap.keySet().toArray(new String[newQcCommandsEntryMap.size()]));
    sqlTableInsertionHelper.insertRecord(newQcCommandsEntryMap);

    // Now that we've inserted the QC_COMMANDS entry, wait for the expected bus events.
    for (final String expectedEventType : inExpectedBusEventTypes) {
      // Each expected type gets its own full wait, so two expected events can take up to 2 × 20 =
      // 40 seconds.
      final IBusEvent actualBusEvent = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);

      if (actualBusEvent == null) {
        // fail throws, so a null event is never dereferenced below.
        fail(String.format("timed out without receiving expected event(%s)", expectedEventType));
      }

      LogUtils.forceLogAtInfo(LOGGER, String.format("received event(%s)", actualBusEvent));

      assertEquals("wrong event type received", expectedEventType, actualBusEvent.getEventType());
    }

    // Anything still queued after all expected events arrive is an extra matching event, and
    // draining gathers all of them into the failure message.
    if (!busEventQueue.isEmpty()) {
      final Collection<IBusEvent> unexpectedBusEventMessages = new LinkedList<>();
      busEventQueue.drainTo(unexpectedBusEventMessages);
      fail(String.format("additional unexpected event bus message(s) were produced: %s", unexpectedBusEventMessages));
    }

    LogUtils.forceLogAtInfo(LOGGER, String.format(
      "for test(%s), confirmed receipt of all expected event(s) (%s)", getName(), Arrays.asList(inExpectedBusEventTypes)));
  }

  /**
   * Resets the shared vessel-load data inside a Hibernate session opened with the ECI user
   * context.
   */
  private void resetTestData() throws BizViolation {
    startHibernateWithUser(getEciUserContext());
    _loadData.reset();
    endHibernate();
  }

  private static final Logger LOGGER = Logger.getLogger(QcCommandsTransformerSaTestSuite.class);
  private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
  private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
  private boolean _isInitialized;

  private static final int MAX_TEST_WAIT_TIME_SEC = 20; // i.e. 20 seconds.
  private static final String WORK_QUEUE = "03A-LOAD";
  private static final int UNIT_LENGTH = 40;
  /**
   * The weight written into the inserted rows and also the value the assertion expects back, so
   * both ends of the check share this one constant.
   */
  private static final int UNIT_MEASURED_WEIGHT_KG = 23456;
}
