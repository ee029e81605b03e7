/*
 * Starts the whole module with ModuleStart, enqueues one service request through the
 * transactionAwareEnqueuer bean, and reads it back from the host broker with a JmsTemplate to
 * check its body and properties. The module is stopped in finally, so its broker and port are
 * released even when an assertion fails.
 */
package com.talbero.control.esb;

import com.talbero.control.esb.api.IJmsMessageEnqueuer;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.host.ModuleStart;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * An ECI service request given to the started module's "transactionAwareEnqueuer" (as EciServiceInvoker looks it up)
 * reaches the host broker's queue "a4." + its queue name as an object message with the service parameters as body and
 * only the destination service, group and txAware flag as properties.
 */
public class TransactionAwareJmsMessageEnqueuerTest {

    @Test
    public void enqueuedRequestReachesTheA4Queue() throws Exception {
        // Port 0 lets the module bind any free port; the property is set before start so that
        // start sees it.
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        final ModuleStart start = ModuleStart.start();
        try {
            // Keys and values are Serializable so the map can become the body of an object
            // message.
            final HashMap<Serializable, Serializable> parameters = new HashMap<>();
            parameters.put("eciWorkAssignment", 65L);
            parameters.put("eciBusEventType", "ECI_CHE_HARD_RESET");
            final Map<String, Object> properties = new HashMap<>();
            // a4QueueName picks the target queue, so asc_commands is delivered to a4.asc_commands;
            // the last assertion shows that the property itself is not passed on.
            properties.put("a4QueueName", "asc_commands");
            properties.put("paramDestinationService", "performAscOrderFlow");
            // JMSXGroupID is the standard JMS group property, and its value 706 must arrive
            // unchanged.
            properties.put("JMSXGroupID", "706");
            properties.put("txAware", Boolean.TRUE);

            final IJmsMessageEnqueuer enqueuer =
                    (IJmsMessageEnqueuer) PortalApplicationContext.getBean("transactionAwareEnqueuer");
            enqueuer.enqueue(parameters, properties);

            final JmsTemplate consumer = new JmsTemplate((ConnectionFactory) Roastery.getBean("jmsConnectionFactory"));
            // The receive waits up to ten seconds and returns null on timeout, which the next
            // assertion reports.
            consumer.setReceiveTimeout(10000L);
            final Message received = consumer.receive("a4.asc_commands");
            assertNotNull("nothing reached a4.asc_commands", received);
            assertTrue(received instanceof ActiveMQObjectMessage);
            // ActiveMQ reads back only classes of trusted packages; a list set here replaces its defaults,
            // which lack java.util
            ((ActiveMQObjectMessage) received).setTrustedPackages(Arrays.asList("java.lang", "java.util"));
            // The body is compared by content, so the map read back must equal the one sent, entry
            // for entry.
            assertEquals(parameters, ((ActiveMQObjectMessage) received).getObject());
            assertEquals("performAscOrderFlow", received.getStringProperty("paramDestinationService"));
            assertEquals("706", received.getStringProperty("JMSXGroupID"));
            // txAware stays a real boolean property rather than being turned into a string.
            assertTrue(received.getBooleanProperty("txAware"));
            assertFalse(received.propertyExists("a4QueueName"));
        } finally {
            start.stop();
        }
    }
}
