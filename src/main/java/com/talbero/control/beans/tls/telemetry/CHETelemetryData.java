/*
 * Carries one CHE's telemetry as a field-bound JAXB type in the telemetry namespace. The CHE ID is
 * written as an attribute on the element and the items as repeated TelemetryData child elements.
 * TelemetryDataEvent holds a list of these entries, one for each CHE.
 */
package com.talbero.control.beans.tls.telemetry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Telemetry of one CHE: its ID and the data items read from it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CHETelemetryData", namespace = "Kalmar/TelemetryInterface", propOrder = {
    "telemetryData"
})
public class CHETelemetryData implements Serializable {

    private static final long serialVersionUID = 1L;

    // Optional, so an entry with no items writes no TelemetryData elements.
    @XmlElement(name = "TelemetryData", namespace = "Kalmar/TelemetryInterface")
    protected List<TelemetryDataItem> telemetryData;
    // This attribute has no namespace, so it is written unqualified, while the child elements are
    // qualified.
    @XmlAttribute(name = "CHEID", required = true)
    protected String cheid;

    /**
     * Gets the data items of the CHE.
     * <p>The list is live: items added to it are part of this entry.
     *
     * @return the data items, never null
     */
    public List<TelemetryDataItem> getTelemetryData() {
        // Created lazily, so once it has been read the field is never null again and callers add
        // items directly.
        if (telemetryData == null) {
            telemetryData = new ArrayList<TelemetryDataItem>();
        }
        return telemetryData;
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

}
