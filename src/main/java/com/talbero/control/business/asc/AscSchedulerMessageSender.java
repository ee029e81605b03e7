package com.talbero.control.business.asc;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.server.TemporaryQueueConnectionManager;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;

/**
 * The AscSchedulerMessageSender class sends a JMS message to the Automated Stacking Crane Service Daemon that processes it.
 *  
 */
@SuppressWarnings("deprecation")
public class AscSchedulerMessageSender {

    /**
     * Each call replaces the session, queue, consumer and queue-name fields, so
     * deleteTemporaryQueue cleans up only the most recent send.
     */
    public void sendMessage(String inUniqueNodeAndThreadId, String inModelContents, MessageListener inMessageListener) throws JMSException {
        long startTime = System.currentTimeMillis();
        // This is set before anything can fail so the catch block's cleanup can still remove the
        // queue by name.
        _tmpQueueName = inUniqueNodeAndThreadId;
        try {
            // Create a temporary JMS queue that will receive the input from the messaging service.
            _session = TemporaryQueueConnectionManager.createNewSession();
            _temporaryQueue = _session.createTemporaryQueue();
            _consumer = _session.createConsumer(_temporaryQueue);
            // The listener is attached before sending so a fast reply cannot reach the queue
            // unheard.
            _consumer.setMessageListener(inMessageListener);

            TextMessage txtMessage = _session.createTextMessage();
            txtMessage.setText(inModelContents);
            txtMessage.setJMSReplyTo(_temporaryQueue); // reply to tmp queue for the result
            txtMessage.setJMSCorrelationID(inUniqueNodeAndThreadId); // correlate based on tmp queue name

            // The destination queue is named after the unique node and thread id
            Destination adminQueue = _session.createQueue(_tmpQueueName);

            MessageProducer producer = _session.createProducer(adminQueue);
            // The broker does not store a non-persistent request, so it is lost if the broker
            // stops before delivery.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            producer.send(txtMessage);

            LOGGER.debug("Sending message with correlationId: " + inUniqueNodeAndThreadId + " took " + (System.currentTimeMillis() - startTime) + "ms");

            try {
                producer.close();
            } catch (JMSException e) {
                LOGGER.warn("Could not close producer", e);
            }

        } catch (JMSException e) {
            LOGGER.error("Error sending message with correlationId: " + inUniqueNodeAndThreadId, e);
            // The consumer and queue are released before rethrowing so the listener is not left
            // attached.
            deleteTemporaryQueue();
            throw e;
        }
    }

    /**
     * Deletes the temporary queue if it is not null and removes the queue from the broker.
     */
    @SuppressWarnings("deprecation")
    public void deleteTemporaryQueue() {
        // One failure here skips the remaining closes in this block, but the broker removal below
        // still runs.
        try {
            // close the consumer, delete the temporary queue and close the session
            if (_consumer != null) {
                // The listener is detached first so no callback runs while the consumer closes.
                _consumer.setMessageListener(null);
                _consumer.close();
            }

            if (_temporaryQueue != null) {
                _temporaryQueue.delete();
            }
            if (_session != null) {
                _session.close();
            }
        } catch (JMSException e) {
            LOGGER.error("Error deleting temporary queue: ", e);
        }

        // Go straight to the broker and remove the queue
        final BrokerService broker = (BrokerService)Roastery.getBean(BROKER_DAEMON_NAME);

        try {
            // This removes the queue named by the correlation id, which is the request
            // destination, not the temporary reply queue deleted above.
            broker.getAdminView().removeQueue(_tmpQueueName);
        } catch (Exception e) {
            LOGGER.error("Error removing queue from broker", e);
        }
    }

    private javax.jms.TemporaryQueue _temporaryQueue = null;

    private String _tmpQueueName = null;

    private javax.jms.MessageConsumer _consumer = null;

    private javax.jms.Session _session = null;
    
    private static final String BROKER_DAEMON_NAME = "amqBrokerService";

    private static final Logger LOGGER = Logger.getLogger(AscSchedulerMessageSender.class);
}
