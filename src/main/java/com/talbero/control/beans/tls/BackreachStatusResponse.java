/*
 * Response bean that JAXB fills on unmarshalling: the QC ID, its optional location and any number
 * of LaneStatus entries, written in the order fixed by propOrder. There are no setters, so values
 * reach the fields only through JAXB's field access or by adding to the list that getLaneStatus
 * returns.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response that reports the lanes in the backreach of a QC and the containers found there.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "qcid",
    "qcLocation",
    "laneStatus"
})
@XmlRootElement(name = "BackreachStatusResponse", namespace = "kalmar.com/SN4/messages")
public class BackreachStatusResponse extends Response implements Serializable {

    private static final long serialVersionUID = 1L;

    // Required in the schema but not checked here; with no setter it stays null unless the XML
    // held the element.
    @XmlElement(name = "QCID", namespace = "", required = true)
    protected String qcid;
    @XmlElement(name = "QCLocation", namespace = "")
    protected String qcLocation;
    @XmlElement(name = "LaneStatus", namespace = "")
    protected List<LaneStatus> laneStatus;

    /**
     * Gets the ID of the QC.
     *
     * @return the ID of the QC, or null when not set
     */
    public String getQCID() {
        return qcid;
    }

    /**
     * Gets the location of the QC.
     *
     * @return the location of the QC, or null when not set
     */
    public String getQCLocation() {
        return qcLocation;
    }

    /**
     * Returns the live list of status of each backreach lane; it is created empty on first use, so
     * adding to it changes this bean.
     *
     * @return the list, never null
     */
    public List<LaneStatus> getLaneStatus() {
        // A missing LaneStatus element leaves the field null after unmarshalling, so the list is
        // made here; an empty list and a null field both marshal to no LaneStatus elements.
        if (laneStatus == null) {
            laneStatus = new ArrayList<LaneStatus>();
        }
        return laneStatus;
    }

}
