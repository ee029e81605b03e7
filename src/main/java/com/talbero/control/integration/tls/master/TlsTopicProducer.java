/*
 * Publishes text messages to a named topic on the ESB VM broker. The constructor opens and starts
 * a connection, then creates a non-transacted, auto-acknowledge session and a publisher.
 * createAndSendMessage reuses those objects. shutdown closes the publisher, the session and then
 * the connection, skipping any that are null and a connection that is already closed.
 */
package com.talbero.control.integration.tls.master;

import com.talbero.framework.esb.server.ESBServerHelper;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TlsTopicProducer {

    public static final Logger LOGGER = Logger.getLogger(TlsTopicProducer.class);

    private final ActiveMQConnection _connection;
    private  TopicPublisher _producer;
    private String _queueName;
    private TopicSession _session;

    /**
     * The argument is used as a topic name, not a queue name.
     */
    TlsTopicProducer(@NotNull String inQueueName) throws Exception {
        _queueName = inQueueName;
        TopicConnectionFactory factory = new ActiveMQConnectionFactory(ESBServerHelper.getESBVmBrokerURL());
        _connection = (ActiveMQConnection) factory.createTopicConnection();
        // Starting the connection is required for delivery to consumers on connections this
        // producer created; publishing works either way.
        _connection.start();
        _session = _connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        _producer = _session.createPublisher(_session.createTopic(inQueueName));
    }

    public void createAndSendMessage(String inObject) throws Exception {
        LOGGER.debug(String.format("Sending message [%s] to [%s]", inObject, _queueName));
        TextMessage msg = _session.createTextMessage(inObject);
        _producer.publish(msg);
    }

    public void shutdown() throws JMSException {
        if (_producer != null) {
            _producer.close();
        }
        if (_session != null) {
            _session.close();
        }
        // The isClosed check lets shutdown be called more than once without closing the connection
        // again.
        if (_connection != null && !_connection.isClosed()) {
            _connection.close();
        }
    }
}
