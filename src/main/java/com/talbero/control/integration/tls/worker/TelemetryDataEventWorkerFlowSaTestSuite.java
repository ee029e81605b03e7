/*
 * Checks that CHE telemetry messages on the TLS CHE queue turn into ECI_ASC_STATUS_UPDATED bus
 * events for yard 1111. setUp switches the yard's bin model and keeps the old model key in the
 * static PREVIOUS_MODEL so tearDown can put it back. The positive tests build one
 * TelemetryDataEvent per CHE id and publish the list. They then check that every returned bus
 * event names the Che entity, one of the given ids, this adapter and a last time within the past
 * minute. createJmsMessage puts one event into a map with the adapter id and message type, and the
 * empty test publishes nothing and expects the receiver to fail.
 */
package com.talbero.control.integration.tls.worker;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.telemetry.CHETelemetryData;
import com.talbero.control.beans.tls.telemetry.DatatypeEnum;
import com.talbero.control.beans.tls.telemetry.TelemetryDataEvent;
import com.talbero.control.beans.tls.telemetry.TelemetryDataItem;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.framework.events.eventbus.AbstractBusEvent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * Worker Flow Tests on CHETelemetryData
 */
public class TelemetryDataEventWorkerFlowSaTestSuite extends BaseTlsWorkerFlowTestCase {
    public TelemetryDataEventWorkerFlowSaTestSuite(String inS) throws Exception {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        //switch Yard1111 to another bin model; the previous model is restored in tearDown
        sessionForYard1111().invokeRunnable(() -> {
            // The key is read before the switch; reading it afterwards would store the new model,
            // and tearDown would restore the wrong one.
            PREVIOUS_MODEL = YardTestUtils.getYardBinModelGkey();
            YardTestUtils.changeModelForYard1111("YARD345343");
        });

        // The event set holds only ECI_ASC_STATUS_UPDATED, the type that the empty test and the
        // assertions below are about.
        Set<String> event = Collections.singleton("ECI_ASC_STATUS_UPDATED");
        createEvents(event);
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();

        // This runs after the base tearDown and reads the static field, so it restores whatever
        // the latest setUp stored.
        restorePriorYardModel(PREVIOUS_MODEL);
    }

    @Override
    protected String getQueueName() {
        return EciQueues.TLS_CHE_QUEUE.getValue();
    }

    public void testWhenTelemetryDataEventIsEmpty() throws Exception {
        // Returns early without any checks when the helper reports that the ECI adapter types are
        // not configured for this run.
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        // The test asks for one event while publishing nothing, so only an exception from
        // getBusEvents lets it pass.
        getEventBusTestReceiver().setCount(1);
        try {
            //expected to fail with BizFailure when no event was published
            getEventBusTestReceiver().getBusEvents();
            fail("Exception was not caught, so event bus contained ECI_ASC_STATUS_UPDATED event");
        } catch(BizFailure ex) {
            LOGGER.info("Exception caught, so event bus did not contain ECI_ASC_STATUS_UPDATED event");
        }
    }

    public void testSingleTelemetryDataEvent() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        List<String> cheIdList = Collections.singletonList("ASC1234");
        createJmsMessageAndAssertBusEvent(cheIdList);
    }

    public void testMultipleTelemetryDataEvents() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        // Two ids produce two events in one published list, and the loop below must find a match
        // for each CHE.
        List<String> cheIdList = Arrays.asList("ASC1234","ASC5678");
        createJmsMessageAndAssertBusEvent(cheIdList);
    }

    private void createJmsMessageAndAssertBusEvent(List<String> inCheIdList) throws Exception {
        // The ASC block and then each CHE are created in the yard 1111 session before any
        // telemetry refers to them.
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.initAscBlock("A10"));
        List<Serializable> telemetryDataEventList = new ArrayList<>();
        for (String cheId : inCheIdList) {
            sessionForYard1111().invokeRunnable(() -> ControlTestUtils.initAscChe(cheId));
            // The event timestamp is the current time, converted to the XML calendar type that the
            // event bean holds.
            GregorianCalendar c = new GregorianCalendar();
            c.setTime(new Date());
            XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
            CHETelemetryData cheTelemetryData = new CHETelemetryData();
            TelemetryDataItem telemetryDataItem = new TelemetryDataItem();
            // Each CHE gets one telemetry item with the same fixed values; only the CHE id differs
            // between the events.
            telemetryDataItem.setID(11000L);
            telemetryDataItem.setDataName("FieldName");
            telemetryDataItem.setGroupID("GroupId");
            telemetryDataItem.setGroupName("GroupName");
            telemetryDataItem.setUnit("Unit");
            telemetryDataItem.setValue("A10.003.3");
            telemetryDataItem.setDatatype(DatatypeEnum.STRING);
            cheTelemetryData.getTelemetryData().add(telemetryDataItem);

            cheTelemetryData.setCHEID(cheId);

            TelemetryDataEvent telemetryDataEvent = new TelemetryDataEvent();
            telemetryDataEvent.getCHETelemetryData().add(cheTelemetryData);
            telemetryDataEvent.setTimestamp(calendar);
            telemetryDataEventList.add(telemetryDataEvent);
        }
        // Publishes the whole list in one call, and the count argument stays 1 whether one or two
        // ids were given.
        List<AbstractBusEvent> payload = publishMessageAndAssertBusEventPayload(telemetryDataEventList, 1);
        assertNotNull(payload);
        for(AbstractBusEvent byValue :payload) {
            // The Java assert runs only with assertions enabled, but the cast on the next line
            // throws ClassCastException for any other type.
            assert byValue instanceof BaseBusEvent;
            BaseBusEvent baseBusEvent = (BaseBusEvent) byValue;
            assertEquals("Che", baseBusEvent.getPrimaryEntityName());
            assertEquals(ArgoField.CHE_GKEY, baseBusEvent.getPrimaryKeyField());
            // The id is checked for membership, so the test does not depend on the order of the
            // returned events.
            assertTrue(inCheIdList.contains((String) baseBusEvent.getFieldValue(ArgoField.CHE_SHORT_NAME)));
            assertEquals((Object) getEciAdapterId(), baseBusEvent.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));
            // The CHE's last time must fall within the last minute: at 10:00:30 it has to be after
            // 09:59:30, and a missing value fails with NullPointerException.
            assertTrue(((Date) Objects.requireNonNull(byValue.getFieldValue(ArgoField.CHE_LAST_TIME)))
                    .after(DateUtils.addMinutes(ArgoUtils.timeNow(), -1)));
        }

    }

    @Override
    protected Map<Object, Object> createJmsMessage(Serializable inTelemetryDataEvent) {
        // LinkedHashMap keeps insertion order: the adapter id, then the message type, then the
        // event itself under tls_request_message.
        LinkedHashMap<Object, Object> object = new LinkedHashMap<>();
        object.put("eciAdapterId", getEciAdapterId());
        object.put("ECIMESSAGETYPE", "tls_request");
        object.put("tls_request_message", inTelemetryDataEvent);
        return object;
    }

    /**
     * Static, so it is shared by every instance of the suite; setUp writes it inside the yard
     * session and tearDown reads it.
     */
    public static Serializable PREVIOUS_MODEL = null;
    public static final Logger LOGGER = Logger.getLogger(TelemetryDataEventWorkerFlowSaTestSuite.class);
}
