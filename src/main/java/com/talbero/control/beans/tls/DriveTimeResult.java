/*
 * JAXB bean for the answer to one query, written as ID, CHEID and an optional DriveTime element in
 * that order. The ID holds the same string as the ID of the DriveTimeQuery it answers, and CHEID
 * names the CHE the time applies to. The accessors store and return references unchanged.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Result of one DriveTimeQuery: the time at which the CHE can reach the position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriveTimeResult", namespace = "kalmar.com/SN4/types", propOrder = {
    "id",
    "cheid",
    "driveTime"
})
public class DriveTimeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    // ID and CHEID are required in the schema only. A null is left out when marshalled.
    @XmlElement(name = "ID", required = true)
    protected String id;
    @XmlElement(name = "CHEID", required = true)
    protected String cheid;
    // Unlike ID and CHEID, DriveTime is not required. A null value means the element is omitted,
    // so readers must allow for a result without a time. As an xs:dateTime, it is a point in time,
    // not a length of time.
    @XmlElement(name = "DriveTime")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar driveTime;

    /**
     * Gets the ID of the query answered.
     *
     * @return the ID of the query answered, or null when not set
     */
    public String getID() {
        return id;
    }

    /**
     * Sets the ID of the query answered.
     *
     * @param inValue the ID of the query answered
     */
    public void setID(final String inValue) {
        id = inValue;
    }

    /**
     * Gets the ID of the CHE.
     *
     * @return the ID of the CHE, or null when not set
     */
    public String getCHEID() {
        return cheid;
    }

    /**
     * Sets the ID of the CHE.
     *
     * @param inValue the ID of the CHE
     */
    public void setCHEID(final String inValue) {
        cheid = inValue;
    }

    /**
     * Gets the time of arrival.
     *
     * @return the time of arrival, or null when not set
     */
    public XMLGregorianCalendar getDriveTime() {
        return driveTime;
    }

    /**
     * Sets the time of arrival.
     *
     * @param inValue the time of arrival
     */
    public void setDriveTime(final XMLGregorianCalendar inValue) {
        // Stores the caller's instance. XMLGregorianCalendar is mutable, so later changes made to
        // that calendar show in this result.
        driveTime = inValue;
    }

}
