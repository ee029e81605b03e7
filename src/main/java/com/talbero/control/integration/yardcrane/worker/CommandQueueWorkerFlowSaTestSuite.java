/*
 * Checks yard-crane command-queue messages end to end: each test builds a message map, sends it to
 * the queue from getQueueName, then checks the outcome. One path polls the YC_TRANSPORT_ORDERS
 * table, and the other reads events from the event-bus test receiver. setUp must run first, since
 * it fills the _events set and sets the _currentTime value. createJmsMessage uses that value, and
 * assertCommandQueuePayload expects it back unchanged. Every test returns early without asserting
 * when the adapter-type helper check returns true.
 */
package com.talbero.control.integration.yardcrane.worker;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.framework.events.eventbus.AbstractBusEvent;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.util.CaseInsensitiveHashMap;

public class CommandQueueWorkerFlowSaTestSuite extends BaseYcWorkerFlowTestCase {
    public CommandQueueWorkerFlowSaTestSuite(@NotNull String inTestName) throws Exception {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        // Replaces the set built by the field initializer, so each test starts with exactly these
        // four names. Its size, 4, is also the expected event count passed by both publishing
        // tests.
        _events = new HashSet<String>();
        _events.add("ECI_ASC_ORDER_ENTERED");
        _events.add("ECI_ASC_ORDER_ACCEPTED");
        _events.add("ECI_ASC_CONTAINER_LIFTED");
        _events.add("ECI_ASC_ORDER_PROGRESS_UPDATED");
        createEvents(_events);

        // The pattern has no millisecond field, so the parsed Date always has zero milliseconds.
        // The same object goes into the message's time fields and is later compared with
        // assertEquals against event fields.
        _currentTime = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy").parse(ArgoUtils.timeNow().toString());
    }

    @Override
    protected String getQueueName() {
        return EciQueues.YC_COMMAND_QUEUE.getValue();
    }

    /**
     * NOTE: This is a very simple test that simply inserts a CommandQueue message into the correct JMS queue and
     * verifies that a chain of events is kicked off that inserts a record into the YC_TRANSPORT_ORDERS table with a
     * TO_STATUS of MAINTENANCE
     *
     * @throws Exception
     */
    public void testMaintenanceFlow() throws Exception {
        // When this helper returns true the test returns here, so it passes without sending
        // anything.
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }

        LOGGER.info("Inserting message onto a4.yc_command_queue JMS queue");
        // Uses the two-argument builder so YCCOQ_CQ_STATUS is MAINTENANCE instead of the default
        // WORKING.
        createAndSendMessage(createJmsMessage("RMG01", "MAINTENANCE"));

        // The timeout is TimeUnit.SECONDS.toMillis(60), which is 60000 ms. The query matches only
        // rows whose TO_STATUS equals the status sent above.
        List results = getYcEciTestMethods().waitForQueryResult(
                "SELECT * FROM YC_TRANSPORT_ORDERS WHERE TO_STATUS = 'MAINTENANCE'",
                TimeUnit.SECONDS.toMillis(60)
        );

        // Both checks are needed: a null result and an empty list each mean no MAINTENANCE row was
        // found within the timeout.
        assertNotNull(results);
        assertFalse(results.isEmpty());
    }

    public void testEmptyCommandQueueStatusEventOnEventBus() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        // Nothing is sent in this test. It passes only if getBusEvents throws BizFailure; any
        // normal return reaches fail.
        getEventBusTestReceiver().setCount(1);

        try {
            List<AbstractBusEvent> payload = getEventBusTestReceiver().getBusEvents();
            fail("Exception was not caught. Event bus contained ECI_ECS_APPLICATION_STATUS event with payload [" + payload + "]");
        } catch (BizFailure ex) {
            LOGGER.info("Exception caught, so event bus did not contain ECI_ECS_APPLICATION_STATUS event");
        }
    }

    public void testCommandQueueEventOnEventBus() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }

        // A single CHE id. Every event returned must carry it, and the expected event count is
        // _events.size(), which is 4.
        List<Serializable> commandQueueObjects = Collections.<Serializable>singletonList("RMG01");

        LOGGER.info("Inserting message onto a4.yc_command_queue JMS queue");
        List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(commandQueueObjects, _events.size());
        // Each event's ECI_CHE_ID is checked twice: it must be one of the sent ids, and it is
        // passed on as the expected id for the full field check.
        for (AbstractBusEvent busEvent : payload) {
            String che = busEvent.getFieldValue(EciBizMetafield.ECI_CHE_ID).toString();
            assertTrue(commandQueueObjects.contains(che));
            assertCommandQueuePayload(busEvent, che);
        }
    }

    public void testMultipleCommandQueueEventsOnEventBus() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }

        // Two CHE ids are sent, but the same expected count, _events.size(), is passed as for the
        // single-id test.
        List<Serializable> commandQueueObjects = new ArrayList<Serializable>();
        commandQueueObjects.add("RMG01");
        commandQueueObjects.add("RMG02");

        LOGGER.info("Inserting message onto a4.yc_command_queue JMS queue");
        List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(commandQueueObjects, _events.size());
        for (AbstractBusEvent busEvent : payload) {
            String che = busEvent.getFieldValue(EciBizMetafield.ECI_CHE_ID).toString();
            assertTrue(commandQueueObjects.contains(che));
            assertCommandQueuePayload(busEvent, che);
        }
    }

    /**
     * The one-argument form fixes the command-queue status at WORKING.
     */
    @Override
    protected Map<Object, Object> createJmsMessage(Serializable inCheId) {
        return createJmsMessage(inCheId, "WORKING");
    }

    /**
     * Builds the message map. Keys are column-style names, and the CaseInsensitiveHashMap makes
     * lookups ignore case. Many keys are put with null, so they are present with null values
     * rather than absent. The fixed values here are the ones assertCommandQueuePayload expects
     * back: container TEST0000001, ISO 4200, length 1219.20, height 259.10, floor heights 0.00,
     * vehicle types UNK and door direction UNKNOWN.
     */
    CaseInsensitiveHashMap createJmsMessage(@NotNull Serializable inCheId, @NotNull String inStatus) {
        CaseInsensitiveHashMap object = new CaseInsensitiveHashMap();
        object.put("YCCOQ_CHE_ID", inCheId);
        object.put("YCCOQ_CQ_GKEY", 1L);
        object.put("YCCOQ_TO_GKEY", 3L);
        object.put("YCCOQ_TO_VERSION", 1);
        object.put("YCCOQ_CQ_VERSION", 1);
        object.put("YCCOQ_PROBLEM_CODE", null);
        object.put("YCCOQ_CONTAINER_ID", "TEST0000001");
        object.put("YCCOQ_CONTAINER_LENGTH_CM", "1219.20");
        object.put("YCCOQ_CONTAINER_HEIGHT_CM", "259.10");
        object.put("YCCOQ_CONTAINER_ISO", "4200");
        object.put("YCCOQ_CONTAINER_DOOR_DIRECTION", "UNKNOWN");
        object.put("YCCOQ_ORIG_BLOCK", "23ASC");
        object.put("YCCOQ_CQ_STATUS", inStatus);
        object.put("YCCOQ_ORIG_BAY_TYPE", "RMG");
        object.put("YCCOQ_ORIG_BAY", "010");
        object.put("YCCOQ_ORIG_CELL", "7");
        object.put("YCCOQ_ORIG_TIER", "1");
        object.put("YCCOQ_ORIG_FLOOR_HEIGHT_CM", "0.00");
        object.put("YCCOQ_ORIG_VEHICLE_TYPE", "UNK");
        object.put("YCCOQ_ORIG_POS_TRUCK", null);
        object.put("YCCOQ_ORIG_CENTER_TO_CHS_BACK_CM", null);
        object.put("YCCOQ_ACTUAL_DEST_BLOCK", "23ASC");
        object.put("YCCOQ_ACTUAL_DEST_BAY_TYPE", "RMG");
        object.put("YCCOQ_ACTUAL_DEST_BAY", "010");
        object.put("YCCOQ_ACTUAL_DEST_CELL", "2");
        object.put("YCCOQ_ACTUAL_DEST_TIER", "1");
        object.put("YCCOQ_ACTUAL_DEST_FLOOR_HEIGHT_CM", "0.00");
        object.put("YCCOQ_ACTUAL_DEST_VEHICLE_TYPE", "UNK");
        object.put("YCCOQ_ACTUAL_DEST_POS_TRUCK", null);
        object.put("YCCOQ_ACTUAL_DEST_CENTER_TO_CHS_BACK_CM", null);
        object.put("YCCOQ_SETDOWN_TIME", null);
        object.put("YCCOQ_TRANSFER_POINT_ENTRY_TIME", null);
        object.put("YCCOQ_TRANSFER_POINT_EXIT_TIME", null);
        object.put("YCCOQ_MEASURED_WEIGHT_KG", null);
        object.put("YCCOQ_MAINTENANCE_CODE", null);
        object.put("YCCOQ_PROBLEM_DESCRIPTION", null);
        object.put("YCCOQ_ATA", null);
        object.put("YCCOQ_PRIORITY", null);
        object.put("YCCOQ_OPERATOR1", null);
        object.put("YCCOQ_OPERATOR2", null);
        object.put("YCCOQ_SUPERUSER", null);
        object.put("YCCOQ_WAITFOROPR", null);
        object.put("YCCOQ_WAITFORWS", null);
        object.put("YCCOQ_WAITFORCRN", null);
        object.put("YCCOQ_CHASSIS1_ID", null);
        object.put("YCCOQ_CHASSIS1_LENGTH_CM", null);
        object.put("YCCOQ_CHASSIS1_HEIGHT_CM", null);
        object.put("YCCOQ_TRK_ID", null);
        object.put("YCCOQ_TRK_CHASSIS_1_TEU", null);
        object.put("YCCOQ_TRK_CHASSIS_1_CRANE", null);
        object.put("YCCOQ_TRK_CHASSIS_2_TEU", null);
        object.put("YCCOQ_TRK_CHASSIS_2_CRANE", null);
        object.put("YCCOQ_TRK_CHASSIS_LENGTH_OA_CM", null);
        object.put("YCCOQ_MAINTENANCE_CODE_DESCRIPTION", null);
        object.put("YCCOQ_UTR_ID", null);
        // These three time fields share _currentTime. The assertions expect
        // ECI_COMMANDS_UPDATED_TIME, ECI_COMMANDS_CREATED_TIME and ECI_LIFT_TIME to equal this
        // same value.
        object.put("YCCOQ_UPDATED", _currentTime);
        object.put("YCCOQ_CREATED", _currentTime);
        object.put("YCCOQ_PICKUP_TIME", _currentTime);
        // The assertions compare ECI_ADAPTER_ID with this same getEciAdapterId value.
        object.put("eciAdapterId", getEciAdapterId());
        object.put("ECIMESSAGETYPE", "yc_command_queue");
        return object;
    }

    /**
     * Checks one event against the fixed values put in createJmsMessage, with inChe as the
     * expected CHE id. Fields that were null in the message are asserted null here.
     */
    private void assertCommandQueuePayload(AbstractBusEvent inEvent, String inChe) throws Exception {
        LOGGER.info("Asserting the Command Queue Payload");
        assertEquals("the eci adapter id did not match", getEciAdapterId(), inEvent.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));
        assertEquals(inChe, inEvent.getFieldValue(EciBizMetafield.ECI_CHE_ID));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_TRANSFER_POINT_ENTRY_TIME));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_MEASURED_WEIGHT_KG));
        assertEquals(_currentTime, inEvent.getFieldValue(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_TIME_AT_DESTINATION));
        // Both position fields are only checked for non-null, not for a specific value.
        assertNotNull(inEvent.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_TRUCK_POS));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_CRANE_MAINTENANCE_CODE));
        assertEquals("4200", inEvent.getFieldValue(EciBizMetafield.ECI_EQ_TYPE));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_SET_TIME));
        assertNull(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_CENTER_TO_CHASSIS_BACK_MM));
        assertEquals(_currentTime, inEvent.getFieldValue(EciBizMetafield.ECI_COMMANDS_CREATED_TIME));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_TRANSFER_POINT_EXIT_TIME));
        assertEquals("0.00", inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_FLOOR_HEIGHT_CM));
        assertNotNull(inEvent.getFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION));
        assertEquals("1219.20", inEvent.getFieldValue(EciBizMetafield.ECI_EQ_BASIC_LENGTH));
        assertEquals("259.10", inEvent.getFieldValue(EciBizMetafield.ECI_EQ_BASIC_HEIGHT));
        assertEquals("TEST0000001", inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID));
        assertEquals(_currentTime, (Date) inEvent.getFieldValue(EciBizMetafield.ECI_LIFT_TIME));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL));
        assertEquals("UNK", inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_DEPARTURE_VEHICLE_TYPE));
        assertEquals("UNK", inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_VEHICLE_TYPE));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_CRANE_MAINTENANCE_DETAIL));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_CODE));
        assertEquals("UNKNOWN", inEvent.getFieldValue(EciBizMetafield.ECI_CONTAINER_DOOR_DIR));
        assertNull(inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_DEPARTURE_CENTER_TO_CHASSIS_BACK_MM));
        assertEquals("0.00", inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_DEPARTURE_FLOOR_HEIGHT_CM));
        // Expects the string "0" for the departure truck position, while the arrival truck
        // position at ECI_UNIT_ARRIVAL_TRUCK_POS must be null.
        assertEquals("0", inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_DEPARTURE_TRUCK_POS));
    }

    /**
     * Event type names registered in setUp. Its size is the expected event count in the publishing
     * tests.
     */
    private Set<String> _events = new HashSet<String>();

    /**
     * Set only in setUp, then read by createJmsMessage and assertCommandQueuePayload, so tests
     * depend on setUp having run first.
     */
    private Date _currentTime;
    private static final Logger LOGGER = Logger.getLogger(CommandQueueWorkerFlowSaTestSuite.class);
}
