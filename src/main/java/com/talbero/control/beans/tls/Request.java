/*
 * Supplies the two attributes common to every request message, RequestID and Timestamp, which JAXB
 * writes on the root element of each subclass. Listing the subclasses in XmlSeeAlso lets a JAXB
 * context created from this class alone read and write every request message. Fields are bound
 * directly, so marshalling does not go through the setters.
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
 * Base of the requests sent to the TLS: each carries an ID, which the TLS repeats in its
 * response, and the time it was made. Both are attributes and must be set before sending.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Request", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    // A new request message class has to be added to this list to be known to a context built from
    // Request.
    AddContainerRequest.class,
    AddJobOrderRequest.class,
    CancelJobOrderRequest.class,
    CHEStatusRequest.class,
    DriveTimeMatrixRequest.class,
    DriveTimeRequest.class,
    RemoveContainerRequest.class,
    UpdateContainerRequest.class,
    UpdateJobOrderRequest.class
})
public class Request implements Serializable {

    private static final long serialVersionUID = 1L;

    // Attributes, not elements, so they appear on the message's root tag; required affects only
    // the schema, and a null value leaves the attribute out.
    @XmlAttribute(name = "RequestID", required = true)
    protected String requestID;
    // Written in xs:dateTime lexical form, with a time zone offset when the calendar has one.
    @XmlAttribute(name = "Timestamp", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar timestamp;

    /**
     * Gets the ID of the request.
     *
     * @return the ID of the request, or null when not set
     */
    public String getRequestID() {
        return requestID;
    }

    /**
     * Sets the ID of the request.
     *
     * @param inValue the ID of the request
     */
    public void setRequestID(final String inValue) {
        requestID = inValue;
    }

    /**
     * Gets the time the request was made.
     *
     * @return the time the request was made, or null when not set
     */
    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the time the request was made.
     *
     * @param inValue the time the request was made
     */
    public void setTimestamp(final XMLGregorianCalendar inValue) {
        timestamp = inValue;
    }

}
