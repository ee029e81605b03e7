/*
 * Checks that telemetry events published on the TLS inbound topic are forwarded to the TLS CHE
 * queue. Each test returns early without asserting when the ECI adapter-type check reports true.
 * The empty case sends nothing and expects the CHE queue to stay empty. The helper builds one
 * event per CHE id and starts listening on the CHE queue before publishing. It then waits up to 40
 * seconds and checks each forwarded message against the ids that were sent.
 */
package com.talbero.control.integration.tls.master;

import com.talbero.control.beans.tls.telemetry.CHETelemetryData;
import com.talbero.control.beans.tls.telemetry.TelemetryDataEvent;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.esb.tls.util.TlsQueues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

public class TelemetryDataEventMasterFlowSaTestSuite extends BaseTlsMasterFlowTestCase {

    public TelemetryDataEventMasterFlowSaTestSuite(String inS) {
        super(inS);
    }

    public void testEmptyTelemetryDataEvent() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        // Nothing was published, so any message found here came from somewhere other than this
        // test.
        getJmsConsumer().assertQueueIsEmpty(EciQueues.TLS_CHE_QUEUE.getValue());
    }

    public void testSingleTelemetryDataEvent() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        List<String> ecsList = new ArrayList<>();
        ecsList.add("ASC1234");
        createTelemetryDataEventAndAssertMessage(ecsList);
    }

    public void testMultipleTelemetryDataEvents() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        List<String> ecsList = new ArrayList<>();
        ecsList.add("ASC1234");
        ecsList.add("ASC5678");
        createTelemetryDataEventAndAssertMessage(ecsList);
    }

    /**
     * Each event carries exactly one CHETelemetryData entry, which is why the check below reads
     * only index 0.
     */
    private void createTelemetryDataEventAndAssertMessage(List<String> inCheIdList) throws Exception {
        List<TelemetryDataEvent> telemetryDataEventList = new ArrayList<>();
        for (String cheId : inCheIdList) {
            CHETelemetryData cheTelemetryData = new CHETelemetryData();
            cheTelemetryData.setCHEID(cheId);
            TelemetryDataEvent telemetryDataEvent = new TelemetryDataEvent();
            telemetryDataEvent.getCHETelemetryData().add(cheTelemetryData);
            telemetryDataEventList.add(telemetryDataEvent);
        }
        // The listener is registered before publishing so a fast forward cannot be missed; the
        // expected count is one per id, so two ids wait for two messages.
        Future<List<Message>> future = getJmsConsumer().registerQueueListener(EciQueues.TLS_CHE_QUEUE.getValue(), inCheIdList.size());
        for (TelemetryDataEvent telemetryDataEvent : telemetryDataEventList) {
            sendMarshalledObjectToTopic(TlsQueues.TLS_INBOUND_TOPIC.getValue(), telemetryDataEvent);
        }
        // This throws a TimeoutException, failing the test, if fewer messages than expected arrive
        // within 40 seconds.
        List<Message> messages = future.get(40, TimeUnit.SECONDS);
        assertNotNull(messages);
        for (Message message : messages) {
            assertJmsProperties(message);
            Map<String, Object> properties = getJmsConsumer().getContentsOfQueue(message);
            // A Java assert only runs when assertions are enabled; without that, a wrong payload
            // type surfaces as a ClassCastException on the cast below.
            assert properties.get("tls_request_message") instanceof TelemetryDataEvent;
            TelemetryDataEvent telemetryDataEventMessage = (TelemetryDataEvent) properties.get("tls_request_message");
            // Only membership in the sent list is checked, so messages may arrive in any order.
            assertTrue(inCheIdList.contains(telemetryDataEventMessage.getCHETelemetryData().get(0).getCHEID()));
        }
    }
}
