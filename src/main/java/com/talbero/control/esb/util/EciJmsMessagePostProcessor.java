/*
 * Copies every entry of a configured map onto an outgoing JMS message as an object property, for
 * use as a Spring JmsTemplate post-processor.
 */
package com.talbero.control.esb.util;

import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

import org.springframework.jms.core.MessagePostProcessor;

/**
 * Configure message properties
 */
public class EciJmsMessagePostProcessor implements MessagePostProcessor {


    private Map<String, Object> _properties;

    public void setProperties(Map<String, Object> inProperties) {
        _properties = inProperties;
    }

    public Message  postProcessMessage(Message inMessage)  throws JMSException {
        // setProperties must be called first, since a null map throws NullPointerException. JMS
        // accepts only primitive wrappers and strings as property values.
        Iterator<Map.Entry<String, Object>> lIterator = _properties.entrySet().iterator();
        while (lIterator.hasNext()) {
            Map.Entry lEntry = lIterator.next();
            inMessage.setObjectProperty((String) lEntry.getKey(), lEntry.getValue());
        }
        return inMessage;
    }
}
