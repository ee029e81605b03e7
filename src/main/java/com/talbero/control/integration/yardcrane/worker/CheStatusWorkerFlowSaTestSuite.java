/*
 * Tests that yard-crane che status messages, sent through the worker flow, raise
 * ECI_ASC_STATUS_UPDATED events whose fields match both the message and the stored Che. Each test
 * adds random che ids to _cheStatusObjects, and initializeChe loads a Che for each id in its own
 * transaction. The list then goes to publishMessageAndAssertBusEventPayload, with createJmsMessage
 * building the map for one id. Each received event must name one of those ids, and
 * assertCheStatusPayLoad compares it against a freshly loaded Che. tearDown loads and purges a Che
 * for each id the test added.
 */
package com.talbero.control.integration.yardcrane.worker;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.framework.events.eventbus.AbstractBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.util.CaseInsensitiveHashMap;

public class CheStatusWorkerFlowSaTestSuite extends BaseYcWorkerFlowTestCase {
    private static final Logger LOGGER = Logger.getLogger(CheStatusWorkerFlowSaTestSuite.class);
    /**
     * Holds the che ids of the current test. It feeds the messages, the id check on each event and
     * the purge in tearDown, and setUp replaces it with an empty list.
     */
    List<Serializable> _cheStatusObjects;
    private String _cheId;
    /**
     * Written inside the transaction callbacks, because anonymous classes cannot assign local
     * variables. After each invoke it holds the Che loaded for the last id handled.
     */
    private Che _che;
    private int _noOfEvents;

    public CheStatusWorkerFlowSaTestSuite(@NotNull String inTestName) throws Exception {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // A new list per test means tearDown purges only this test's ches. A test that adds none,
        // such as the empty-bus test, purges nothing.
        _cheStatusObjects = new ArrayList<Serializable>();
        Set<String> event = Collections.singleton("ECI_ASC_STATUS_UPDATED");
        createEvents(event);
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        PersistenceTemplate ptYard1 = new PersistenceTemplate(getTestUserContextAtYrd1111());
        // One transaction per id: the Che is loaded with initAgvChe and then purged. Each
        // transaction must succeed, so a failed purge fails the test during tearDown.
        for (final Serializable cheId : _cheStatusObjects) {
            MessageCollector mc1 = ptYard1.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    _che = ControlTestUtils.initAgvChe(cheId.toString());
                    _che.purge();
                }
            });
            assertTrueResponseSuccess(mc1);
        }
    }

    @Override
    protected String getQueueName() {
        return EciQueues.YC_STATUS_QUEUE.getValue();
    }

    /**
     * Ensures that no ECI_ASC_STATUS_UPDATED event is found on the event bus when no che status message was sent
     *
     * @throws Exception
     */
    public void testEmptyCheStatusEventOnEventBus() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }

        // Expect one event. A BizFailure from getBusEvents is taken to mean none arrived, while a
        // normal return fails the test.
        getEventBusTestReceiver().setCount(1);

        try {
            getEventBusTestReceiver().getBusEvents();
            fail("Exception was not caught, so event bus contained ECI_ASC_STATUS_UPDATED event");
        } catch (BizFailure ex) {
            LOGGER.info("Exception caught, so event bus did not contain ECI_ASC_STATUS_UPDATED event");
        }
    }

    /**
     * Sends a yc_che_status message for one che, and ensures that the che status was published
     * onto the event bus
     *
     * @throws Exception
     */
    public void testCheStatusEventOnEventBus() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        // A random suffix after the RMG prefix keeps ids from clashing with ches from other tests
        // or runs.
        _cheStatusObjects.add("RMG" + ArgoUtils.createRandomId());
        // Must come after the add, because initializeChe loads ches only for ids already in the
        // list.
        initializeChe();
        LOGGER.info("Inserting message onto a4.yc_che_status JMS queue");
        List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(_cheStatusObjects, 1);
        for (AbstractBusEvent busEvent : payload) {
            // The event's che id is turned into a String to match the list entries. A missing
            // field would throw a NullPointerException here.
            String che = busEvent.getFieldValue(EciBizMetafield.ECI_CHE_ID).toString();
            // Rejects any event whose che id was not sent by this test.
            assertTrue(_cheStatusObjects.contains(che));
            assertCheStatusPayLoad(busEvent, che);
        }
    }

    /**
     * Sends yc_che_status messages for two ches, and ensures that the che status was published
     * onto the event bus
     *
     * @throws Exception
     */
    public void testMultipleCheStatusEventsOnEventBus() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        // Two distinct ids, so the loop below has to match each event to its own che.
        _cheStatusObjects.add("RMG" + ArgoUtils.createRandomId());
        _cheStatusObjects.add("RMG" + ArgoUtils.createRandomId());
        initializeChe();

        LOGGER.info("Inserting message onto a4.yc_che_status JMS queue");
        List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(_cheStatusObjects, 1);
        for (AbstractBusEvent busEvent : payload) {
            String che = busEvent.getFieldValue(EciBizMetafield.ECI_CHE_ID).toString();
            assertTrue(_cheStatusObjects.contains(che));
            assertCheStatusPayLoad(busEvent, che);
        }
    }

    /**
     * Loads a Che for each id in the list, one transaction each, and fails the test if any
     * transaction reports an error. Afterwards _che holds the Che for the last id.
     */
    private void initializeChe() {
        PersistenceTemplate ptYard1 = new PersistenceTemplate(getTestUserContextAtYrd1111());
        for (final Serializable cheId : _cheStatusObjects) {
            MessageCollector mc = ptYard1.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    _che = ControlTestUtils.initAgvChe(cheId.toString());
                }
            });
            assertTrueResponseSuccess(mc);
        }
    }

    /**
     * Builds a che status JMS message
     *
     * @return Map of che status JMS message fields & values
     * @throws ParseException
     */
    @Override
    protected Map<Object, Object> createJmsMessage(Serializable inCheId) throws ParseException {

        // make a HashMap & populate the JMS message fields & values
        Map<Object, Object> object = new CaseInsensitiveHashMap();
        DateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
        formatter.parse(ArgoUtils.timeNow().toString());
        // These values are what assertCheStatusPayLoad expects back: WORKING as the work status,
        // WAITING_FOR_INSTRUCTION as the operational status, AUTO as the technical status and
        // ABCD1234567 as the unit id.
        object.put("YCCHS_WORK_STATUS", "WORKING");
        // This null updated time is expected to come back as a null CHE_LAST_TIME in the event.
        object.put("YCCHS_UPDATED", null);
        object.put("YCCHS_TO_GKEY", 100);
        object.put("YCCHS_CHE_ID", inCheId);
        object.put("YCCHS_ACTIVE", Boolean.TRUE);
        object.put("YCCHS_CQ_GKEY", 100);
        object.put("YCCHS_LOC_BAY_TYPE", "AGV");
        object.put("YCCHS_LOC_BAY", null);
        object.put("YCCHS_SEQUENCE_STATUS", "WAITING_FOR_INSTRUCTION");
        object.put("YCCHS_ONLINE_STATUS", "AUTO");
        object.put("YCCHS_CONTAINER_1", "ABCD1234567");
        object.put("YCCHS_LOC_BLOCK", null);
        // assertCheStatusPayLoad checks that this adapter id comes back unchanged in the event.
        object.put("eciAdapterId", getEciAdapterId());
        object.put("ECIMESSAGETYPE", "yc_che_status");

        return object;
    }

    /**
     * Loads the Che for the id again in a new transaction, so the gkey, short name and status enum
     * are compared with stored values. The other fields are compared with the constants that
     * createJmsMessage put in the message.
     */
    private void assertCheStatusPayLoad(AbstractBusEvent inEvent, final String inCheId) {
        PersistenceTemplate ptYard1 = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector mc = ptYard1.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                _che = ControlTestUtils.initAgvChe(inCheId);
            }
        });
        assertTrueResponseSuccess(mc);
        // Gkey and status enum come from the stored Che rather than from the message, so they show
        // that the event was joined to the right record.
        assertEquals(_che.getCheGkey(), inEvent.getFieldValue(ArgoField.CHE_GKEY));

        assertEquals("the che name did not match", _che.getCheShortName(), inEvent.getFieldValue(ArgoField.CHE_SHORT_NAME));

        assertEquals("the container id did not match", "ABCD1234567", inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID));

        assertEquals("che work status did not match", "WORKING", inEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_WORK_STATUS));

        assertNull("che last known time did not match", inEvent.getFieldValue(ArgoField.CHE_LAST_TIME));

        assertEquals("AUTO", inEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS));

        assertEquals("the che id did not match", inCheId, inEvent.getFieldValue(EciBizMetafield.ECI_CHE_ID));

        assertEquals("WAITING_FOR_INSTRUCTION", inEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS));

        assertEquals("che working status enum did not match", _che.getCheStatusEnum(), inEvent.getFieldValue(ArgoField.CHE_STATUS_ENUM));

        assertEquals("the eci adapter id did not match", getEciAdapterId(), inEvent.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));
    }
}
