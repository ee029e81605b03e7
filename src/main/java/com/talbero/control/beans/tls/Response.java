/*
 * Supplies the RequestID and Timestamp attributes shared by every answer message. XmlSeeAlso makes
 * the answer subclasses, including the invalid- and unknown-request answers, known to a context
 * built from this class.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Base of the answers of the TLS to requests: the ID of the request answered and the time
 * of the answer, both as attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Response", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    BackreachStatusResponse.class,
    CHEStatusResponse.class,
    DriveTimeMatrixResponse.class,
    DriveTimeResponse.class,
    InvalidRequestResponse.class,
    UnknownRequestResponse.class
})
public class Response implements Serializable {

    private static final long serialVersionUID = 1L;

    // Same attribute name as in Request, so a caller pairs an answer with its request by comparing
    // the two strings; null when the attribute was absent.
    @XmlAttribute(name = "RequestID", required = true)
    protected String requestID;
    // Parsed from xs:dateTime; the calendar keeps whatever time zone the text gave, if any.
    @XmlAttribute(name = "Timestamp", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar timestamp;

    /**
     * Gets the ID of the request answered.
     *
     * @return the ID of the request answered, or null when not set
     */
    public String getRequestID() {
        return requestID;
    }

    /**
     * Sets the ID of the request answered.
     *
     * @param inValue the ID of the request answered
     */
    public void setRequestID(final String inValue) {
        requestID = inValue;
    }

    /**
     * Gets the time of the response.
     *
     * @return the time of the response, or null when not set
     */
    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the time of the response.
     *
     * @param inValue the time of the response
     */
    public void setTimestamp(final XMLGregorianCalendar inValue) {
        timestamp = inValue;
    }

}
