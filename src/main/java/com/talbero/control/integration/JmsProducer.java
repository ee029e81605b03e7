/*
 * Sends ActiveMQ messages to one queue on the broker at ESBServerHelper's VM broker URL. The
 * constructor opens the connection, a non-transacted auto-acknowledge session and a producer for
 * the queue, which every send method reuses until shutdown closes them. Map payloads go out either
 * as a serialized object or as a JMS map message, tagged with a paramDestinationService property,
 * and plain strings go out as text messages.
 */
package com.talbero.control.integration;

import com.talbero.framework.esb.server.ESBServerHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.util.CaseInsensitiveHashMap;

/**
 * The class will be used to create an active mq message and send it to a particular queue
 * It also provides a method to send messages with a special DestinationService property
 */
public class JmsProducer {

  private String _queueName;

  public JmsProducer(@NotNull final String inQueueName) throws Exception {
    _queueName = inQueueName;

    ConnectionFactory factory = new ActiveMQConnectionFactory(ESBServerHelper.getESBVmBrokerURL());
    _connection = (ActiveMQConnection) factory.createConnection();
    _connection.start();
    _session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    _producer = _session.createProducer(_session.createQueue(inQueueName));
  }

  public void createAndSendJmsMessageWithParamDestinationService(Map<Object, Object> inPayload, String inParamDestService) throws Exception {
    ActiveMQMessage activeMQMessage;
    // CaseInsensitiveHashMap and LinkedHashMap payloads are sent whole as object messages, so the
    // map itself is serialized into the body.
    if (inPayload instanceof CaseInsensitiveHashMap) {
      activeMQMessage = (ActiveMQObjectMessage) _session.createObjectMessage();
      ((ActiveMQObjectMessage) activeMQMessage).setObject((CaseInsensitiveHashMap) (Object) inPayload);
    } else if (inPayload instanceof LinkedHashMap) {
      activeMQMessage = (ActiveMQObjectMessage) _session.createObjectMessage();
      ((ActiveMQObjectMessage) activeMQMessage).setObject((LinkedHashMap) inPayload);
    } else {
      // Any other map is copied entry by entry into a map message with keys converted by toString;
      // JMS map messages accept only primitive wrappers, Strings and byte arrays as values.
      activeMQMessage = (ActiveMQMapMessage) _session.createMapMessage();
      for (Map.Entry<Object, Object> objectEntry : inPayload.entrySet()) {
        ((ActiveMQMapMessage) activeMQMessage).setObject(objectEntry.getKey().toString(), objectEntry.getValue());
      }
    }
    // The destination service name travels as a message property, whatever the body type.
    activeMQMessage.setProperty("paramDestinationService", inParamDestService);
    _producer.send(activeMQMessage);
  }

  public void sendTextMessage(String inMessage) throws Exception {
    LOGGER.debug(String.format("Sending message [%s] to [%s]",
        inMessage, _queueName));
    TextMessage msg = _session.createTextMessage(inMessage);
    _producer.send(msg);
  }

  public void shutdown() throws JMSException {
    // Closes in reverse order of creation, producer, then session, then connection, skipping a
    // connection that is already closed.
    if (_producer != null) {
      _producer.close();
    }
    if (_session != null) {
      _session.close();
    }
    if (_connection != null && !_connection.isClosed()) {
      _connection.close();
    }
  }

  private final ActiveMQConnection _connection;
  private MessageProducer _producer;
  private Session _session;

  public static final Logger LOGGER = Logger.getLogger(JmsProducer.class);
}
