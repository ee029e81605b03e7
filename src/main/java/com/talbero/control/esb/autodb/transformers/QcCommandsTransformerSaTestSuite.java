/*
 * Inserts rows into the QC_COMMANDS table and checks which event bus messages come back, waiting
 * for them on a blocking queue. setUp marks the suite initialized only when ECI is initialized,
 * and each test returns early otherwise. Each test first resets the shared load data inside a
 * Hibernate session, then truncates the table. It subscribes for events before inserting, so
 * events caused by the insert are not missed. Two tests share
 * assertQcUnidentifiedHandledCompletedGenerates, which checks event types in order and then
 * rejects leftovers; the weight test polls a single event and checks its field values.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.database.SqlTableInsertionHelper;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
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

/**
 * Tests that rows inserted into the QC_COMMANDS table produce the expected event bus messages.
 */
public class QcCommandsTransformerSaTestSuite extends AutoDbTestCase {

    /**
     * Vessel-load fixture fetched once per instance; it supplies the CHE, QC reference,
     * transaction and unit used for dispatch, and resetTestData restores it before each test.
     */
    private final BasicVesselLoadJobTestData _loadData;

    public QcCommandsTransformerSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
        _codeTimer = new CodeTimer(LOGGER);
        _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    }

    /**
     * With no work assignment dispatched, a COMPLETE row is expected to produce exactly one
     * ECI_QC_UNIDENTIFIED_HANDLED event and nothing else.
     */
    public void testQcUnidentifiedHandledCompletedNoWa() throws
            BizViolation, InterruptedException {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        resetTestData();
        assertQcUnidentifiedHandledCompletedGenerates(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName());
    }

    public void testQcUnidentifiedHandledCompletedWithWa() throws
            BizViolation, InterruptedException {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        resetTestData();

        // Dispatches a QC assignment for the fixture's CHE, QC reference, transaction id and unit
        // before the row is inserted; with that in place the same COMPLETE row must yield
        // container-handled and then order-completed, in that order.
        startHibernateAtYard1111();
        getControlDispatcher().dispatchQcAssignment(_loadData.getPutChe(), _loadData.getQcRefId(),
            String.valueOf(_loadData.getQcTransId()), _loadData.getUnitId(), null, null);
        endHibernate();

        assertQcUnidentifiedHandledCompletedGenerates(
            BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName(), BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getName());
    }

    public void testQcUnidentifiedHandledMeasuredWeight() throws
            BizViolation, InterruptedException {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        resetTestData();
        DbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        String tableName = "QC_COMMANDS";
        autodbEciTestMethods.truncateDbEcsTables(tableName);

        // The queue is created before the insert; this matcher filters only by event type, with no
        // metafield condition.
        BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
            getTestComponent(), new BusEventMatcher(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName()));
        // Same row shape as the completed case, except STATUS is WORKING, TRANSACTION_REF is
        // MEASURE_WEIGHT and MEASURED_WEIGHT_KG carries 23456; the 13 entries fit the initial
        // capacity of 16.
        Map<String, Object> newQcCommandsEntryMap = new MapBuilder<String, Object>(new HashMap<String, Object>(16))
                .put("COMMAND_VERSION", 1)
                .put("QC_ID", "QC101")
                .put("REFERENCE_ID", "QC101_TEST0000001_REF")
                .put("PRESUMED_CONTAINER_ID", "TEST0000001")
                .put("WORK_QUEUE", WORK_QUEUE)
                .put("STATUS", "WORKING")
                .put("CONTAINER_LAST_LOCATION", "YARD.01ASC.1.014.1")
                .put("CONTAINER_ORIG_LOCATION", "YARD.01ASC.1.014.1")
                .put("CONTAINER_CURR_LOCATION", "VESSEL.C11.01.01.82")
                .put("CONTAINER_LENGTH", UNIT_LENGTH)
                .put("TRANSACTION_ID", BasicVesselLoadJobTestData.QC_TRANS_ID)
                .put("MEASURED_WEIGHT_KG", UNIT_MEASURED_WEIGHT_KG)
                .put("TRANSACTION_REF", "MEASURE_WEIGHT")
                .getMap();

        // The column list comes from the map's key set, so each added put also adds a column to
        // the insert.
        SqlTableInsertionHelper sqlTableInsertionHelper = new SqlTableInsertionHelper(
                autodbEciTestMethods.getDatabaseHelper().getDataSource(), tableName,
                newQcCommandsEntryMap.keySet().toArray(new String[newQcCommandsEntryMap.size()]));
        sqlTableInsertionHelper.insertRecord(newQcCommandsEntryMap);

        // poll returns null if nothing matches within 120 seconds, which the next assertion turns
        // into a timeout failure.
        IBusEvent actualBusEvent = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
        assertNotNull("timed out without receiving expected event", actualBusEvent);

        assertQcUnidentifiedHandledMeasuredWeight(actualBusEvent);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());

        // Debug logging is enabled both for this suite and for QcCommandsEventGenerator, so
        // generator output appears alongside the test log.
        Logger.getLogger(QcCommandsTransformerSaTestSuite.class.getName()).setLevel(Level.DEBUG);
        Logger.getLogger(QcCommandsEventGenerator.class.getName()).setLevel(Level.DEBUG);

        // When ECI is not initialized, _isInitialized stays false and every test logs "skipping"
        // and returns without asserting anything.
        if (isEciInitialized()) {
            _isInitialized = true;
        }
    }

    @Override
    protected void tearDown() throws Exception {
        _codeTimer.report("END test: " + getName());
        super.tearDown();
    }

    /**
     * Checks the event type, then the crane short name, which must equal the QC_ID written to the
     * row ("QC101"). It then checks the weight. Every mismatch is collected before failing, so one
     * failure message names all wrong fields.
     */
    private static void assertQcUnidentifiedHandledMeasuredWeight(
            @NotNull final IBusEvent inBusEvent) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("assertQcUnidentifiedHandledMeasuredWeight(%s)", inBusEvent));
        }
        assertEquals(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName(), inBusEvent.getEventType());

        Collection<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>(16);
        if (!"QC101".equals(inBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME))) {
            mismatchedFields.add(ArgoField.CHE_SHORT_NAME);
        }
        Integer measuredWeightKg = null;
        Object measuredWightObj = inBusEvent.getFieldValue(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
        if (measuredWightObj != null) {
            // The weight may arrive as any Number; converting with intValue lets a Long or
            // BigDecimal of 23456 compare equal to Integer 23456.
            measuredWeightKg = ((Number)measuredWightObj).intValue();
        }
        // The row inserted by testQcUnidentifiedHandledMeasuredWeight carries
        // UNIT_MEASURED_WEIGHT_KG. A missing weight leaves this null and
        // counts as a mismatch.
        if (!Integer.valueOf(UNIT_MEASURED_WEIGHT_KG).equals(measuredWeightKg)) {
            mismatchedFields.add(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
        }
        if (!mismatchedFields.isEmpty()) {
            fail(String.format("detected mis-matched field values(%s)", mismatchedFields));
        }
        LogUtils.forceLogAtInfo(LOGGER, "confirmed expected measured weight values");
    }

    /**
     * The order of inExpectedBusEventTypes matters: the i-th event taken from the queue must have
     * the i-th type.
     */
    private void assertQcUnidentifiedHandledCompletedGenerates(
            @NotNull final String... inExpectedBusEventTypes) throws InterruptedException {
        final DbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        final String tableName = "QC_COMMANDS";
        autodbEciTestMethods.truncateDbEcsTables(tableName);

        // The matcher is built from all expected types and also carries a
        // WORKASSIGNMENT_STATUS_ENUM = COMPLETED metafield condition.
        BusEventMatcher busEventMatcher = new BusEventMatcher(inExpectedBusEventTypes);
        busEventMatcher.setMetafieldValuePairs(new MetafieldValuePair(
            ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED));
        final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
                getTestComponent(), busEventMatcher);

        Map<String, Object> newQcCommandsEntryMap = new MapBuilder<String, Object>(new HashMap<String, Object>(16))
                .put("COMMAND_VERSION", 1)
                .put("QC_ID", "QC101")
                .put("REFERENCE_ID", "QC101_TEST0000001_REF")
                .put("PRESUMED_CONTAINER_ID", "TEST0000001")
                .put("WORK_QUEUE", WORK_QUEUE)
                .put("STATUS", "COMPLETE")
                .put("CONTAINER_LAST_LOCATION", "YARD.01ASC.1.014.1")
                .put("CONTAINER_ORIG_LOCATION", "YARD.01ASC.1.014.1")
                .put("CONTAINER_CURR_LOCATION", "VESSEL.C11.01.01.82")
                .put("CONTAINER_LENGTH", UNIT_LENGTH)
                .put("TRANSACTION_ID", BasicVesselLoadJobTestData.QC_TRANS_ID)
                .put("TRANSACTION_REF", "COMPLETED")
                .getMap();

        SqlTableInsertionHelper sqlTableInsertionHelper = new SqlTableInsertionHelper(
                autodbEciTestMethods.getDatabaseHelper().getDataSource(), tableName,
                newQcCommandsEntryMap.keySet().toArray(new String[newQcCommandsEntryMap.size()]));
        sqlTableInsertionHelper.insertRecord(newQcCommandsEntryMap);

        // One poll per expected type, each waiting up to 120 seconds, so two expected events can
        // take up to 240 seconds in total before failing.
        for (String expectedEventType : inExpectedBusEventTypes) {
            IBusEvent actualBusEvent = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
            if (actualBusEvent == null) {
                fail(String.format("timed out without receiving expected event(%s)", expectedEventType));
            }
            LogUtils.forceLogAtInfo(LOGGER, String.format("received event(%s)", actualBusEvent));

            assertEquals("wrong event type received", expectedEventType, actualBusEvent.getEventType());
        }
        // Once all expected events have arrived, anything still queued is drained into the failure
        // message; only events already queued at this point are detected.
        if (!busEventQueue.isEmpty()) {
            Collection<IBusEvent> unexpectedBusEventMessages = new LinkedList<IBusEvent>();
            busEventQueue.drainTo(unexpectedBusEventMessages);
            fail(String.format("additional unexpected event bus message(s) were produced: %s", unexpectedBusEventMessages));
        }
        LogUtils.forceLogAtInfo(LOGGER, String.format("for test(%s), confirmed receipt of all expected event(s) (%s)",
                getName(), Arrays.asList(inExpectedBusEventTypes)));
    }

    /**
     * The fixture reset needs a Hibernate session opened with the ECI user context, and the
     * session is ended before the test continues.
     */
    private void resetTestData() throws BizViolation {
        startHibernateWithUser(getEciUserContext());
        _loadData.reset();
        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(QcCommandsTransformerSaTestSuite.class);
    private final CodeTimer _codeTimer;

    /**
     * Per-poll timeout in seconds; UNIT_MEASURED_WEIGHT_KG is both written into the row and
     * expected back in the event.
     */
    private static final int MAX_TEST_WAIT_TIME_SEC = 120;
    private static final String WORK_QUEUE = "03A-LOAD";
    private static final int UNIT_LENGTH = 40;
    private static final int UNIT_MEASURED_WEIGHT_KG = 23456;
    private boolean _isInitialized;
}
