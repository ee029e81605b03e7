/*
 * Concrete JAXB base for event messages, whose only state is a required Timestamp attribute of
 * schema type dateTime. Subclasses such as JobEvent add their own elements and inherit the
 * timestamp. The timestamp is written as an attribute on their root element, not as a child
 * element.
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
 * Base of the messages the TLS sends on its own, stamped with the time of the event.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Event", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    // Listing every event subclass lets a JAXB context built for Event also know them, so an
    // Event-typed value is written as its actual subclass.
    CHEStatusEvent.class,
    CHESequenceEvent.class,
    ContainerEvent.class,
    DriveTimeMatrixEvent.class,
    JobEvent.class,
    JobStepEvent.class,
    QCStartedOperationEvent.class,
    QCStoppedOperationEvent.class,
    STSCycleEvent.class,
    StackBlockedEvent.class
})
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    // Being an attribute, the timestamp must be a simple value; a null is left out when
    // marshalled.
    @XmlAttribute(name = "Timestamp", required = true)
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
        // Keeps the caller's calendar instance. XMLGregorianCalendar is mutable, so later changes
        // to it show in this event.
        timestamp = inValue;
    }

}
