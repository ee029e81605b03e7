/*
 * Checks that rows inserted into the yard crane truck_status table lead to messages on the truck
 * status queue. setUp deletes every row first, so each test starts from an empty table and an idle
 * queue. The insert tests register a listener for the expected count, insert one row per truck id,
 * wait up to 40 seconds, and verify each payload against the fixed CHE and location constants, the
 * message type, the adapter id, timestamps from the last minute and the group id. Every test
 * returns early, asserting nothing, when the ECI adapter types are not configured.
 */
package com.talbero.control.integration.yardcrane.master;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.eci.util.DbEcsTestMethods;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.junit.Test;

public class TruckStatusMasterFlowSaTestSuite extends BaseYcMasterFlowTestCase {

    public TruckStatusMasterFlowSaTestSuite(String inS) throws Exception {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Clearing the table before each test keeps rows from earlier tests from adding messages
        // or breaking the empty-table check.
        emptyTruckStatus();
    }

    public void testTruckStatusTableIsEmpty() throws Exception {

        // Skip when the ECI adapter types are not configured
        if(EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            // Returning here lets the test pass without any assertion.
            return;
        }

        // The expected 0L is a long, so it is compared with the record count as a long value.
        assertEquals("TRUCK_STATUS table must be empty", 0L, getYcDatabaseHelper().getNumberOfRecords("truck_status"));
        getJmsConsumer().assertQueueIsEmpty(getEcsTruckStatusQueueName());
    }

    @Test
    public void testOneRecordInTable() throws Exception {
        // Skip when the ECI adapter types are not configured
        if(EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }

        List<String> blockIdList = Collections.singletonList("UTR01");
        // One distinct truck gives one expected message, so the count is the list size.
        insertRecordAndAssertJmsQueue(blockIdList, blockIdList.size());
    }

    @Test
    public void testMultipleRecordsInTruckStatusTable() throws Exception {
        // Skip when the ECI adapter types are not configured
        if(EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }

        List<String> blockIdList = Arrays.asList("UTR02", "UTR03");
        insertRecordAndAssertJmsQueue(blockIdList, blockIdList.size());
    }

    @Test
    /**
     * Repeated updates for the same truck are expected to produce a single message.
     */
    public void testMultipleRecordsInTruckStatusTableWithSameUpdate() throws Exception {
        // Skip when the ECI adapter types are not configured
        if(EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }

        List<String> blockIdList = Arrays.asList("UTR04", "UTR04", "UTR04");
        // Three inserts for the same truck expect a count of 1 rather than the list size of 3.
        insertRecordAndAssertJmsQueue(blockIdList, 1);
    }

    private void insertRecordAndAssertJmsQueue(List<String> inTruckIdList, int inExpectedMessagesCount) throws Exception {
        // The listener is asked for the number of messages expected below, which may be fewer
        // than the inserted rows.
        Future<List<Message>> future = getJmsConsumer().registerQueueListener(getEcsTruckStatusQueueName(), inExpectedMessagesCount);
        // Rows are inserted only after the listener is registered, so messages they cause are not
        // missed.
        for (String truckId : inTruckIdList) {
            insertRecordIntoTruckStatus(truckId);
        }

        List<Message> outputMessage = future.get(40, TimeUnit.SECONDS);
        assertNotNull(outputMessage);
        // The count must match exactly; for UTR04 three rows must produce one message.
        assertEquals(inExpectedMessagesCount, outputMessage.size());
        for (Message message : outputMessage) {
            Map<String, Object> jmsProperties = getJmsConsumer().getContentsOfQueue(message);
            assertNotNull(jmsProperties);
            // indexOf uses equals, so a missing or non-String truck id in the payload gives -1 and
            // fails the next assertion; duplicates resolve to the first match.
            int index = inTruckIdList.indexOf(jmsProperties.get("YCTRS_TRUCK_ID"));
            assertTrue("Truck Id unavailable", index >= 0);
            String truckId = inTruckIdList.get(index);
            assertTruckStatusQueue(jmsProperties, truckId);

            assertGroupId(message, truckId);
        }
    }

    /**
     * Compares each payload field with the constants used in insertRecordIntoTruckStatus; the
     * timestamps must be Date objects or the cast throws ClassCastException.
     */
    public void assertTruckStatusQueue(Map<String, Object> inJmsProperties, String inTruckId) {
        assertEquals("truck id should match", inTruckId, inJmsProperties.get("YCTRS_TRUCK_ID"));
        assertEquals("che id should match", CHE_ID, inJmsProperties.get("YCTRS_CHE_ID"));
        assertEquals("block should match", LOC_BLOCK, inJmsProperties.get("YCTRS_BLOCK"));
        assertEquals("bay should match", LOC_BAY, inJmsProperties.get("YCTRS_BAY"));
        assertEquals("tz (block) should match", LOC_TZ, inJmsProperties.get("YCTRS_TZ"));
        assertEquals("ECI MESSAGE TYPE should be yc_truck_status", "yc_truck_status", inJmsProperties.get("ECIMESSAGETYPE"));
        assertEquals("eciAdapterId added to the payload must be yardcrane1", getEciAdapterId(), inJmsProperties.get("eciAdapterId"));
        // For example, at 10:05:00 the timestamp must be after 10:04:00, a window that allows for
        // the up to 40 second wait.
        assertTrue("UPDATED timestamp should be within the last one minute", ((Date) inJmsProperties.get("YCTRS_UPDATED")).after(DateUtils.addMinutes(ArgoUtils.timeNow(), -1)));
        assertTrue("CREATED timestamp should be within the last one minute", ((Date) inJmsProperties.get("YCTRS_CREATED")).after(DateUtils.addMinutes(ArgoUtils.timeNow(), -1)));
    }

    /**
     * Inserts a truck_status row for the given truck with the fixed CHE and location values
     * and the current time as both updated and created timestamps.
     */
    protected void insertRecordIntoTruckStatus(String inTruckId) throws Exception {
        LOGGER.info("Inserting a record into TRUCK_STATUS");
        // The insert is positional, so the values must follow the table's column order: truck,
        // CHE, block, bay, tz, updated, created. String values go through DbEcsTestMethods.wrap,
        // while the time keyword is inserted as is so the database evaluates it.
        getYcDatabaseHelper().execute(String.format("insert into %s values(%s, %s, %s, %s, %s, %s, %s)", "truck_status",
                DbEcsTestMethods.wrap(inTruckId), DbEcsTestMethods.wrap(CHE_ID), DbEcsTestMethods.wrap(LOC_BLOCK), DbEcsTestMethods.wrap(LOC_BAY),
                DbEcsTestMethods.wrap(LOC_TZ), getCurrentTimeKeyword(), getCurrentTimeKeyword()));
    }

    private void emptyTruckStatus() throws Exception {
        LOGGER.info("Deleting all records from TRUCK_STATUS");
        getYcDatabaseHelper().execute(String.format("DELETE FROM %s", "truck_status"));
    }

    private String getEcsTruckStatusQueueName() {
        // The queue name comes from the base class for YC_TRUCK_STATUS_QUEUE and is shared by the
        // listener and the empty-queue check.
        return getJmsQueueName(EciQueues.YC_TRUCK_STATUS_QUEUE);
    }

    private static final Logger LOGGER = Logger.getLogger(TruckStatusMasterFlowSaTestSuite.class);

    /**
     * These values are written by every insert and expected in every payload, so changing one
     * affects both sides.
     */
    private static final String CHE_ID = "RMG03";
    private static final String LOC_BLOCK = "A";
    private static final String LOC_BAY = "31";
    private static final String LOC_TZ = "AW";
}
