/*
 * Tests that yard-crane area status messages for ASC blocks, sent through the worker flow, raise
 * ECI_AREA_STATUS_UPDATED events on the event bus. setUp registers that event, records the yard
 * bin model gkey for yard 1111 and switches the yard to another model. tearDown hands the recorded
 * gkey to restorePriorYardModel. Each test first creates its blocks in a yard 1111 session, then
 * passes the block names to publishMessageAndAssertBusEventPayload, and createJmsMessage builds
 * the message map for one block. assertAreaStatusPayload then checks each received event for the
 * adapter id, impediment character and bin name.
 */
package com.talbero.control.integration.yardcrane.worker;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.framework.events.eventbus.AbstractBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.util.CaseInsensitiveHashMap;

public class AreaStatusWorkerFlowSaTestSuite extends BaseYcWorkerFlowTestCase {


    private static final Logger LOGGER = Logger.getLogger(AreaStatusWorkerFlowSaTestSuite.class);


    /**
     * Static, so every instance shares it. setUp overwrites it each time, and tearDown reads it
     * after super.tearDown to put the yard back on the model that was active before the test.
     */
    public static Serializable PREVIOUS_MODEL = null;

    /**
     * Bay, bay type and cell are the same in every message, so the block name is the only value
     * that varies between the messages of one test.
     */
    private static final String LOC_BAY = "003";
    private static final String LOC_BAY_TYPE = "ASC";
    private static final String LOC_CELL = "3";

    public AreaStatusWorkerFlowSaTestSuite(@NotNull String inTestName) throws Exception {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        // Only this event type is registered, so the receiver watches for area status updates and
        // nothing else.
        Set<String> event = Collections.singleton("ECI_AREA_STATUS_UPDATED");
        createEvents(event);
        // The current model gkey is read before changeModelForYard1111 runs. If it were read
        // afterwards, it would hold the test model and tearDown would not undo the change.
        sessionForYard1111().invokeRunnable(() -> {
            PREVIOUS_MODEL = YardTestUtils.getYardBinModelGkey();
            YardTestUtils.changeModelForYard1111("YARD345343");
        });
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        restorePriorYardModel(PREVIOUS_MODEL);
    }

    @Override
    protected String getQueueName() {
        return EciQueues.YC_AREA_STATUS_QUEUE.getValue();
    }

    /**
     * Ensures that no ECI_AREA_STATUS_UPDATED event is found on the event bus when no area status message was sent
     *
     * @throws Exception
     */
    public void testEmptyAreaStatusEventOnEventBus() throws Exception {
        // When the adapter type is not configured, the test returns at once and passes without
        // checking anything.
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }

        // The receiver is told to expect one event. The test counts a BizFailure from getBusEvents
        // as proof that none arrived, and treats a normal return as a failure.
        getEventBusTestReceiver().setCount(1);

        try {
            List<AbstractBusEvent> payload = getEventBusTestReceiver().getBusEvents();
            fail("Exception was not caught, so event bus contained ECI_AREA_STATUS_UPDATED event. Events received ["+payload+"]");
        } catch (BizFailure ex) {
            LOGGER.info("Exception caught, so event bus did not contain ECI_AREA_STATUS_UPDATED event");
        }
    }

    /**
     * Sends a yc_area_status message for one block, and ensures that the area status was published
     * onto the event bus
     *
     * @throws Exception
     */
    public void testAreaStatusEventOnEventBus() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        // The block must exist in yard 1111 before the message is sent, because the message refers
        // to it by the same name.
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.initAscBlock("block1"));

        List<Serializable> areaStatusObjects = Collections.singletonList("block1");

        LOGGER.info("Inserting message onto a4.yc_area_status JMS queue");
        List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(areaStatusObjects, 1);
        assertAreaStatusPayload(payload);
    }

    /**
     * Sends yc_area_status messages for two blocks, and ensures that the area status was published
     * onto the event bus
     *
     * @throws Exception
     */
    public void testMultipleAreaStatusEventsOnEventBus() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }

        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.initAscBlock("block1");
            ControlTestUtils.initAscBlock("block2");
        });

        List<Serializable> areaStatusObjects = new ArrayList<Serializable>();
        areaStatusObjects.add("block1");
        areaStatusObjects.add("block2");

        LOGGER.info("Inserting message onto a4.yc_area_status JMS queue");
        List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(areaStatusObjects, 1);
        assertAreaStatusPayload(payload);

    }

    /**
     * Builds an area status JMS message
     * @return Map of area status JMS message fields & values
     * @throws ParseException
     */
    @Override
    protected Map<Object, Object> createJmsMessage(Serializable inBlock) throws ParseException {
        // The pattern matches the layout of Date.toString, so this round trip works only while
        // timeNow().toString() prints that layout; otherwise a ParseException leaves the method.
        // The parsed date keeps whole seconds only.
        DateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
        Date date = formatter.parse(ArgoUtils.timeNow().toString());

        // make a HashMap & populate the JMS message fields & values
        Map<Object, Object> object = new CaseInsensitiveHashMap();
        // Keys are matched without regard to case, so the mixed-case eciAdapterId key sits
        // alongside the upper-case field names.
        object.put("YCARS_CELL", LOC_CELL);
        object.put("YCARS_BLOCK", inBlock);
        // Status is the Integer 1 and active is Boolean.TRUE. assertAreaStatusPayload checks
        // neither value directly.
        object.put("YCARS_STATUS", 1);
        object.put("YCARS_BAY", LOC_BAY);
        object.put("YCARS_BAY_TYPE", LOC_BAY_TYPE);
        object.put("YCARS_ACTIVE", Boolean.TRUE);
        object.put("ECIMESSAGETYPE", "yc_area_status");
        object.put("eciAdapterId", getEciAdapterId());
        // Updated and created get the same parsed date.
        object.put("YCARS_UPDATED", date);
        object.put("YCARS_CREATED", date);

        return object;
    }

    /**
     * An empty list passes, because the loop then asserts nothing. Each event must carry this
     * suite's adapter id and a non-null impediment character and bin name.
     */
    public void assertAreaStatusPayload(List<AbstractBusEvent> inEvents) {
        for (AbstractBusEvent event : inEvents) {
            assertEquals("the eci adapter id did not match", getEciAdapterId(), event.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));
            assertNotNull(event.getFieldValue(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR));
            assertNotNull(event.getFieldValue(ArgoField.STACKSTATUS_BIN_NAME));
        }
    }
}
