/*
 * Converts every outgoing object to a JMS ObjectMessage through the serializable path of Spring's
 * SimpleMessageConverter.
 */
package com.talbero.control.esb.util;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.SimpleMessageConverter;

public class EciMessageConverter extends SimpleMessageConverter {

    public static final String BEAN_ID = "eciMessageConverter";

    public EciMessageConverter() {
    }

    /**
     * Convert object to JMS Message.
     */
    public Message toMessage(Object inObject, Session inSession) throws JMSException, MessageConversionException {
        // A non-Serializable payload throws ClassCastException here, and strings, maps and byte
        // arrays also become object messages.
        Serializable object = (Serializable) inObject;
        return createMessageForSerializable(object, inSession);
    }


}
