/*
 * JAXB error detail holding only a Message string, the ErrorBase subclass for errors given without
 * a coded reason.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Error given as a free text message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorGeneric", namespace = "kalmar.com/SN4/types", propOrder = {
    "message"
})
public class ErrorGeneric extends ErrorBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // There is no length or content check. An empty string is written as an empty Message element,
    // while null leaves the element out.
    @XmlElement(name = "Message", required = true)
    protected String message;

    /**
     * Gets the error message.
     *
     * @return the error message, or null when not set
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the error message.
     *
     * @param inValue the error message
     */
    public void setMessage(final String inValue) {
        message = inValue;
    }

}
