/*
 * Serves as the root element of a telemetry message: the inherited timestamp, then one
 * CHETelemetryData element per CHE. The element name and the namespace both come from the root
 * annotation, because the type itself is anonymous.
 */
package com.talbero.control.beans.tls.telemetry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Telemetry the TLS reports: the data items of one or more CHEs, read at the time of the event.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cheTelemetryData"
})
@XmlRootElement(name = "TelemetryDataEvent", namespace = "Kalmar/TelemetryInterface")
public class TelemetryDataEvent extends Event implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "CHETelemetryData", namespace = "Kalmar/TelemetryInterface")
    protected List<CHETelemetryData> cheTelemetryData;

    /**
     * Gets the telemetry of the CHEs, one entry per CHE.
     * <p>The list is live: entries added to it are part of the event.
     *
     * @return the telemetry of the CHEs, never null
     */
    public List<CHETelemetryData> getCHETelemetryData() {
        // Created on first access, so it is never null after a read; an event with no entries
        // writes only its timestamp.
        if (cheTelemetryData == null) {
            cheTelemetryData = new ArrayList<CHETelemetryData>();
        }
        return cheTelemetryData;
    }

}
