/*
 * Adapts ActiveMQ to the program's broker-neutral adapter interface. It builds connection
 * factories for one broker URL and reads the group id, properties and payload from received
 * messages. The accessors cast to ActiveMQ's own types, so a Message from another provider causes
 * a ClassCastException.
 */
package com.talbero.control.esb.mule;

import com.talbero.control.esb.api.IJmsBrokerAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.region.MessageReference;
import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.transport.jms.JmsMessageUtils;

/**
 * Helper class for working with ActiveMQ.
 */
public class ActiveMqJmsBrokerAdapter implements IJmsBrokerAdapter {

  public ActiveMqJmsBrokerAdapter(@NotNull String inBrokerUrl) {
    _brokerUrl = inBrokerUrl;
  }

  @Override
  @NotNull
  public ConnectionFactory getConnectionFactory() {
    // A new factory is built on every call; nothing is cached.
    return new ActiveMQConnectionFactory(_brokerUrl);
  }

  @Override
  @Nullable
  public String getGroupId(@NotNull Message inMessage) {
    return ((MessageReference)inMessage).getGroupID();
  }

  @Override
  @NotNull
  public Map<String, Object> getEsbPropertiesFromMessage(@NotNull Message inMessage) throws IOException {
    return getEsbPropertiesFromActiveMqProperties(
      ((org.apache.activemq.command.Message)inMessage).getProperties());
  }

  @Override
  @Nullable
  public Object getMessagePayload(@NotNull Message inMessage) throws JMSException, IOException {
    if (inMessage instanceof ObjectMessage) {
      return ((ObjectMessage)inMessage).getObject();
    }
    // Non-object messages are converted by Mule's JmsMessageUtils, using its JMS 1.0.2b handling
    // and UTF-8 for text.
    return JmsMessageUtils.toObject(inMessage, "1.0.2b", "UTF-8");
  }

  @NotNull
  private static Map<String, Object> getEsbPropertiesFromActiveMqProperties(
    @NotNull final Map<String, Object> inActiveMqProperties) {
    final Map<String, Object> messageProperties = new HashMap<String, Object>(inActiveMqProperties.size());
    for (final Map.Entry<String, Object> stringObjectEntry : inActiveMqProperties.entrySet()) {
      final Object value = stringObjectEntry.getValue();
      // UTF8Buffer values are decoded to String so callers see plain Java values. All other values
      // are copied unchanged under the same key.
      Object decodedPropertyValue = ((value instanceof UTF8Buffer) ? UTF8Buffer.decode((Buffer)value) : value);
      messageProperties.put(stringObjectEntry.getKey(), decodedPropertyValue);
    }
    return messageProperties;
  }

  private final String _brokerUrl;
}
