/*
 * Checks that timed requests appear on the TLS timed queue without the test sending anything. Each
 * test waits up to 120 seconds for a fixed number of messages: 9, 4 or 6. It then requires its
 * expected paramDestinationService value to appear on at least one of them. The tests also check
 * the adapter id carried in the message payloads: map messages in the first two tests and
 * object-message maps in the third. Each test returns early when the ECI adapter-type check
 * reports true.
 */
package com.talbero.control.integration.tls.master;

import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;

public class TimedRequestsMasterFlowSaTestSuite extends BaseTlsMasterFlowTestCase {

    public TimedRequestsMasterFlowSaTestSuite(String inS) {
        super(inS);
    }

    public void testTimedStsCycleEvent() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        List<String> expectedParamDestService = new ArrayList<>();
        expectedParamDestService.add("timed-sts-cycle-event-endpoint");
        // Nine messages are awaited even though only one destination is expected, since other
        // timed requests share this queue.
        List<Message> messages = getJmsQueueMessages(9);
        for (Message message : messages) {
            // remove(Object) drops the first matching entry and returns false for any other value,
            // including null, so the list stays as it is until the expected destination is seen.
            if (!expectedParamDestService.isEmpty()) {
                expectedParamDestService.remove(message.getStringProperty("paramDestinationService"));
            }
            else if (message instanceof ActiveMQMapMessage) {
                assertEquals(getEciAdapterId(), ((ActiveMQMapMessage) message).getObject("eciAdapterId"));
            }
        }
        assertTrue(expectedParamDestService.isEmpty());
    }

    public void testTimedDriveTimeMatrixRequestEvent() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        List<String> expectedParamDestService = new ArrayList<>();
        expectedParamDestService.add("timed-drive-time-matrix-request-endpoint");
        List<Message> messages = getJmsQueueMessages(4);
        for (Message message : messages) {
            if (!expectedParamDestService.isEmpty()) {
                expectedParamDestService.remove(message.getStringProperty("paramDestinationService"));
            }
            // Unlike the first test, this check is not an else branch, so it runs on every map
            // message, including the one that matched.
            if (message instanceof ActiveMQMapMessage) {
                assertEquals(getEciAdapterId(), ((ActiveMQMapMessage) message).getObject("eciAdapterId"));
            }
        }
        assertTrue(expectedParamDestService.isEmpty());
    }

    public void testTimedCheStatusRequestEvent() throws Exception {
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
            return;
        }
        List<String> expectedParamDestService = new ArrayList<>();
        expectedParamDestService.add("timed-che-status-request-endpoint");
        List<Message> messages = getJmsQueueMessages(6);
        for (Message message : messages) {
            if (!expectedParamDestService.isEmpty()) {
                expectedParamDestService.remove(message.getStringProperty("paramDestinationService"));
            }
            if (message instanceof ActiveMQObjectMessage) {
                // The object payload is assumed to be a map keyed by string; any other type fails
                // with a ClassCastException.
                Map<String, Object> payload = (Map<String, Object>) ((ActiveMQObjectMessage) message).getObject();
                assertEquals(getEciAdapterId(), payload.get("eciAdapterId"));
                // The array must hold at least two kinds, ASC first and ASH second; a shorter
                // array throws ArrayIndexOutOfBoundsException.
                String[] cheKinds = (String[]) payload.get("cheKinds");
                assertEquals("ASC", cheKinds[0]);
                assertEquals("ASH", cheKinds[1]);
            }
        }
        assertTrue(expectedParamDestService.isEmpty());
    }

    /**
     * Registers the listener and blocks until inSize messages arrive, or throws a TimeoutException
     * after 120 seconds.
     */
    private List<Message> getJmsQueueMessages(int inSize) throws Exception {
        Future<List<Message>> future = getJmsConsumer().registerQueueListener(EciQueues.TLS_TIMED_QUEUE.getValue(), inSize);
        List<Message> messages = future.get(120, TimeUnit.SECONDS);
        assertNotNull(messages);
        return messages;
    }
}
