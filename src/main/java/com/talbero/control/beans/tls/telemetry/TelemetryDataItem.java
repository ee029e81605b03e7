/*
 * Carries a single data item as a field-bound JAXB type. The value, its read time, its type and
 * its unit are written as child elements in propOrder sequence, and the ID, name and group fields
 * as unqualified attributes. Only the value and the ID have getters; the other fields can be set
 * but not read back in Java, and the read time has no accessor at all.
 */
package com.talbero.control.beans.tls.telemetry;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One data item read from a CHE: its ID, name and group as attributes, its value as text with
 * the time it was read and the type and unit of the value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TelemetryDataItem", namespace = "Kalmar/TelemetryInterface", propOrder = {
    "dataTimestamp",
    "value",
    "datatype",
    "unit"
})
public class TelemetryDataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    // This field has no getter or setter, so it is filled only by unmarshalling; the schema type
    // writes it as an XML dateTime.
    @XmlElement(name = "DataTimestamp", namespace = "Kalmar/TelemetryInterface")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dataTimestamp;
    // Kept as text whatever the type is, so a uint value such as 42 is stored as the string "42".
    @XmlElement(name = "Value", namespace = "Kalmar/TelemetryInterface")
    protected String value;
    @XmlElement(name = "Datatype", namespace = "Kalmar/TelemetryInterface")
    protected DatatypeEnum datatype;
    @XmlElement(name = "Unit", namespace = "Kalmar/TelemetryInterface")
    protected String unit;
    // The optional attributes are left out when null.
    @XmlAttribute(name = "DataName")
    protected String dataName;
    // A primitive long, so the attribute is always written, as 0 unless set.
    @XmlAttribute(name = "ID", required = true)
    protected long id;
    @XmlAttribute(name = "GroupID")
    protected String groupID;
    @XmlAttribute(name = "GroupName")
    protected String groupName;

    /**
     * Gets the value as text.
     *
     * @return the value, or null when not set
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value as text.
     *
     * @param inValue the value, null to leave it out
     */
    public void setValue(final String inValue) {
        // Not checked against the datatype, so a non-numeric text is accepted even when the type
        // is UINT.
        value = inValue;
    }

    /**
     * Sets the type of the value.
     *
     * @param inValue the type of the value, null to leave it out
     */
    public void setDatatype(final DatatypeEnum inValue) {
        datatype = inValue;
    }

    /**
     * Sets the unit of the value.
     *
     * @param inValue the unit of the value, null to leave it out
     */
    public void setUnit(final String inValue) {
        unit = inValue;
    }

    /**
     * Sets the name of the item.
     *
     * @param inValue the name of the item, null to leave it out
     */
    public void setDataName(final String inValue) {
        dataName = inValue;
    }

    /**
     * Gets the ID of the item, which tells what was read.
     *
     * @return the ID of the item
     */
    public long getID() {
        return id;
    }

    /**
     * Sets the ID of the item.
     *
     * @param inValue the ID of the item
     */
    public void setID(final long inValue) {
        id = inValue;
    }

    /**
     * Sets the ID of the group the item belongs to.
     *
     * @param inValue the ID of the group, null to leave it out
     */
    public void setGroupID(final String inValue) {
        groupID = inValue;
    }

    /**
     * Sets the name of the group the item belongs to.
     *
     * @param inValue the name of the group, null to leave it out
     */
    public void setGroupName(final String inValue) {
        groupName = inValue;
    }

}
