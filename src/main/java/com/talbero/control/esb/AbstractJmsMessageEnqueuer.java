package com.talbero.control.esb;

import com.talbero.control.esb.api.IJmsMessageEnqueuer;
import com.talbero.control.esb.api.IJmsMessagePublisher;
import com.talbero.control.esb.util.EciJmsMessagePostProcessor;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract implementation of an {@link IJmsMessageEnqueuer}.
 */
public abstract class AbstractJmsMessageEnqueuer implements IJmsMessageEnqueuer {

  private final Function<Map<?, ?>, Boolean> _filter;
  private final IJmsMessagePublisher<Object> _publisher;

  AbstractJmsMessageEnqueuer(@NotNull final Function<Map<?, ?>, Boolean> inFilter, @NotNull final IJmsMessagePublisher inJmsMessagePublisher) {
    _filter = inFilter;
    _publisher = inJmsMessagePublisher;
  }

  /**
   * This method validates the payload received against the predicate implemented by the filter argument.
   * If it returns true then the payload is sent as a JMS message on a destination queue. Else the payload is dropped.
   *
   * @param inEciServiceParameters The service payload
   * @param inMsgProperties        the msg properties
   */
  @Override
  public void enqueue(@Nullable final Map<Serializable, Serializable> inEciServiceParameters, @Nullable final Map<String, Object> inMsgProperties) {
    // Without properties there is no queue name, so the payload is dropped before the filter is
    // consulted.
    if (inMsgProperties == null) {
      getLogger().warn("Properties null; won't publish to JMS as no queue name [params=" + inEciServiceParameters + "]");
      return;
    }

    // A null filter result counts as a rejection, since only Boolean.TRUE passes the check below.
    final Boolean accept = _filter.apply(inEciServiceParameters);
    if (accept == Boolean.TRUE) {
      getLogger().info("The payload was accepted by the filter and the payload is " + inEciServiceParameters);
      final Map<String, Object> msgProperties = getJmsMessageProperties(inMsgProperties);
      final String queueName = getJmsQueueName(inMsgProperties);
      // A new post-processor per call means each send carries only this call's message properties.
      final EciJmsMessagePostProcessor eciJmsMessagePostProcessor = new EciJmsMessagePostProcessor();
      eciJmsMessagePostProcessor.setProperties(msgProperties);
      getLogger().debug("Sending message to " + queueName + " message=" + inEciServiceParameters);
      _publisher.sendMessage(queueName, inEciServiceParameters, eciJmsMessagePostProcessor);
    } else {
      getLogger().info("The message was not accepted by the filter. The message is: " + inEciServiceParameters);
    }
  }

  /**
   * Called only after the filter accepts, always with a non-null map.
   */
  protected abstract Map<String, Object> getJmsMessageProperties(@NotNull final Map<String, Object> inMsgProperties);

  /**
   * Called only after the filter accepts; the result is the destination passed to the publisher.
   */
  protected abstract String getJmsQueueName(@NotNull final Map<String, Object> inMsgProperties);

  protected abstract Logger getLogger();
}
