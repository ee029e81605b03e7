/*
 * Serves as the base type for telemetry messages. It has no root element of its own, so only
 * subclasses such as TelemetryDataEvent are marshalled as documents. Its timestamp element comes
 * before any subclass elements.
 */
package com.talbero.control.beans.tls.telemetry;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Base of the telemetry messages the TLS sends, stamped with the time of the event.
 * <p>Unlike the other TLS events, the time is an element of its own here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Event", namespace = "Kalmar/TelemetryInterface", propOrder = {
    "timestamp"
})
@XmlSeeAlso({
    // Registers the subclass, so a JAXB context built from Event alone also knows how to read and
    // write TelemetryDataEvent.
    TelemetryDataEvent.class
})
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "Timestamp", namespace = "Kalmar/TelemetryInterface", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar timestamp;

    /**
     * Gets the time of the event.
     *
     * @return the time of the event, or null when not set
     */
    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the time of the event.
     *
     * @param inValue the time of the event
     */
    public void setTimestamp(final XMLGregorianCalendar inValue) {
        timestamp = inValue;
    }

}
