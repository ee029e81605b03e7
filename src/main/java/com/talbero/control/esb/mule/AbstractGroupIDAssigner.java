package com.talbero.control.esb.mule;

import com.talbero.framework.util.BizViolation;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;
import org.mule.api.transport.PropertyScope;

/**
 * Base class that assigns JMSXGroupID message properties for all messages.
 */
public abstract class AbstractGroupIDAssigner implements Callable {

  /**
   * Always returns the payload unchanged. The only side effect is adding JMSXGroupID as an inbound
   * property when the subclass returns a non-null group id.
   */
  @Override
  public Object onCall(@NotNull MuleEventContext inEventContext) throws BizViolation {
    final MuleMessage message = inEventContext.getMessage();
    // Checked only when assertions are enabled.
    assert (message != null);
    final Object payload = message.getPayload();
    final String uniqueId = message.getUniqueId();
    Object groupIdObject = getJmsGroupIdObject(payload, uniqueId);
    // A missing group id is not an error: the message continues without a group id and only a
    // warning is logged.
    if (groupIdObject == null) {
      final String complaint =
        String.format("could not determine JMS groupId from message(id=%s, payload=%s)",
          uniqueId, payload);
      LOGGER.warn(complaint);
      return payload;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s assigning JMS groupId(%s) for payload(%s)",
        this.toString(), groupIdObject, payload));
    }

    // Stored as the object's toString(), so a Long 42 becomes the string "42".
    final Map<String, Object> properties =
      Collections.singletonMap("JMSXGroupID", groupIdObject.toString());
    inEventContext.getMessage().addProperties(properties, PropertyScope.INBOUND);
    return payload;
  }

  /**
   * Determines the groupId value for the given message.  Note that the <code>inUniqueId</code>
   * argument may be <code>null</code>.
   *
   * @param inPayload  the current message payload
   * @param inUniqueId the Message.getUniqueId() value
   * @return groupId instance (non null to instruct method to assign JMS groupId)
   */
  @Nullable
  protected abstract Object getJmsGroupIdObject(@Nullable Object inPayload, @Nullable String inUniqueId) throws
    BizViolation;

  private static final Logger LOGGER = Logger.getLogger(AbstractGroupIDAssigner.class);
}
