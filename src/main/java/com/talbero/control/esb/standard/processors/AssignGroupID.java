/*
 * Mule callable that copies a value from a map payload into the inbound JMSXGroupID message
 * property and returns the payload unchanged. The key to look up is fixed when the object is
 * constructed. A payload that is not a map throws a BizViolation. A missing or null value only
 * logs a warning and adds no property.
 */
package com.talbero.control.esb.standard.processors;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.BizViolation;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;
import org.mule.api.transport.PropertyScope;

/**
 * Used by a mule flow processor to assign a group ID ('JMSXGroupID' property) for a flow's inbound
 * requests based on the value stored in the request payload.
 *
 */
public class AssignGroupID implements Callable {
    public AssignGroupID(@NotNull final String inPayloadGroupIdKey) {
        _payloadGroupIdKey = inPayloadGroupIdKey;
    }

    @Override
    public Object onCall(@NotNull final MuleEventContext inEventContext) throws BizViolation {
        final MuleMessage message = inEventContext.getMessage();
        final Object payload = message.getPayload();
        // A null payload also fails this instanceof check, so it is rejected here and described as
        // "null".
        if (! (payload instanceof Map)) {
            final String messageDescription = String.format("id='%s', class=%s", message.getUniqueId(), (payload == null)? "null": ("'" + payload.getClass().getName() + "'"));
            final String complaint = String.format("received incompatible message(%s); ignored", messageDescription);
            LOGGER.error(String.format("complaint(%s) about payload(%s)", complaint, payload));
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
        }
        //noinspection unchecked
        final Map<String,Object> eciMessageMap = (Map<String, Object>) payload;
        // An absent key and a key mapped to null both produce null here and end up in the warning
        // branch.
        final Object groupId = eciMessageMap.get(_payloadGroupIdKey);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("assigning groupId(%s) for payloadGroupIdKey(%s) and payload(%s)", groupId, _payloadGroupIdKey, eciMessageMap));
        }
        if (groupId == null) {
            final String warning = String.format("could not assign group id to message[id=%s payload=%s]; group id was null", message.getUniqueId(), eciMessageMap);
            LOGGER.warn(warning);
        } else {
            // Assign the message group from the payload value stored under the group id key.
            final Map<String, Object> messagePropertiesToAdd = new HashMap<String, Object>();
            // The value is converted with toString, so for example an Integer 42 becomes the group
            // id "42".
            messagePropertiesToAdd.put("JMSXGroupID", groupId.toString());
            inEventContext.getMessage().addProperties(messagePropertiesToAdd, PropertyScope.INBOUND);
        }

        // The original payload object is returned as is, so the next step in the flow receives the
        // same map.
        return payload;
    }

    private static final Logger LOGGER = Logger.getLogger(AssignGroupID.class);

    private String _payloadGroupIdKey;
}
