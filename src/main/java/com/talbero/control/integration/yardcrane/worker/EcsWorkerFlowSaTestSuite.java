/*
 * Checks the ECS application-status flow. A message with status UP, system ECS and three time
 * fields from one date string is sent to the status queue. The test then expects
 * ECI_ECS_APPLICATION_STATUS events on the bus carrying the same values. setUp limits the receiver
 * to that event type and a count of one. A second test sends nothing and expects the receiver to
 * throw BizFailure.
 */
package com.talbero.control.integration.yardcrane.worker;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.framework.events.eventbus.AbstractBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.DateUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.util.CaseInsensitiveHashMap;

public class EcsWorkerFlowSaTestSuite extends BaseYcWorkerFlowTestCase {
    public EcsWorkerFlowSaTestSuite(@NotNull String inTestName) throws Exception {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // The receiver is set to this one event type with a count of 1 before every test. Both
        // tests depend on this setup.
        getEventBusTestReceiver().setEventTypes(Collections.singleton("ECI_ECS_APPLICATION_STATUS"));
        getEventBusTestReceiver().setCount(1);
    }

    @Override
    protected String getQueueName() {
        return EciQueues.YC_ECS_APPLICATION_STATUS_QUEUE.getValue();
    }

    /**
     * Nothing is sent here. The test passes only when getBusEvents throws BizFailure; a normal
     * return falls through to fail.
     */
    public void testEmptyEcsEventOnEventBus() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        try {
            List<AbstractBusEvent> payload = getEventBusTestReceiver().getBusEvents();
            fail("Exception was not caught. Event bus contained ECI_ECS_APPLICATION_STATUS event with payload [" + payload + "]");
        } catch (BizFailure ex) {
            LOGGER.info("Exception caught, so event bus did not contain ECI_ECS_APPLICATION_STATUS event");
        }
    }

    public void testEcsEventOnEventBus() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }

        LOGGER.info("Inserting message onto a4.yc_ecs_application_status JMS queue");
        // The same literal date string is used both to build the message and to compute expected
        // values. Both sides go through DateUtil.dateStringToDate, so the comparison is between
        // parsed Dates, not strings.
        Map<Object, Object> ecsApplicationStatus = createJmsMessage("2014-05-12 12:00:05");
        createAndSendMessage(ecsApplicationStatus);
        List<AbstractBusEvent> payload = getEventBusTestReceiver().getBusEvents();
        // Only null is ruled out here. If the list were empty, assertEcsPayload would loop zero
        // times and check no fields.
        assertNotNull(payload);
        assertEcsPayload(payload, "2014-05-12 12:00:05");
    }

    /**
     * The Serializable argument is turned into a string with toString and parsed three times.
     * START, REFERENCE and UPDATED times therefore hold equal Dates. A parse error surfaces as the
     * declared ParseException.
     */
    @Override
    protected Map<Object, Object> createJmsMessage(Serializable inDate) throws ParseException {

        CaseInsensitiveHashMap object = new CaseInsensitiveHashMap();
        object.put("YCEAS_START_TIME", DateUtil.dateStringToDate(inDate.toString()));
        object.put("YCEAS_SYSTEM_ID", "ECS");
        object.put("eciAdapterId", getEciAdapterId());
        object.put("ECIMESSAGETYPE", "ecs_application_status");
        object.put("YCEAS_REFERENCE_TIME", DateUtil.dateStringToDate(inDate.toString()));
        object.put("YCEAS_UPDATED", DateUtil.dateStringToDate(inDate.toString()));
        object.put("YCEAS_STATUS", "UP");
        return object;
    }

    /**
     * Every event in the list must match, and all three time fields are compared against the one
     * parsed inDate. An empty list makes the loop assert nothing.
     */
    private void assertEcsPayload(List<AbstractBusEvent> inEvent, String inDate) throws Exception {

        LOGGER.info("Asserting the ECS Application Status Payload");
        for (AbstractBusEvent event : inEvent) {
            assertEquals("The System ID is not ECS", "ECS", event.getFieldValue(EciBizMetafield.ECI_ECS_APPLICATION_STATUS_SYSTEM_ID));
            assertEquals("The STATUS is not UP", "UP", event.getFieldValue(EciBizMetafield.ECI_ECS_APPLICATION_STATUS_STATUS));
            assertEquals("The AdapterId is not yardcrane1", getEciAdapterId(), event.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));
            assertEquals("The START_TIME doesn't match the inDate", DateUtil.dateStringToDate(inDate), event.getFieldValue(EciBizMetafield.ECI_ECS_APPLICATION_STATUS_START_TIME));
            assertEquals("The REFERENCE_TIME doesn't match the inDate", DateUtil.dateStringToDate(inDate), event.getFieldValue(EciBizMetafield.ECI_ECS_APPLICATION_STATUS_REFERENCE_TIME));
            assertEquals("The UPDATED_TIME doesn't match the inDate", DateUtil.dateStringToDate(inDate), event.getFieldValue(EciBizMetafield.ECI_ECS_APPLICATION_STATUS_UPDATED_TIME));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(EcsWorkerFlowSaTestSuite.class);
}
