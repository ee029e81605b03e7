/*
 * Carries a QC start notice as an XML message whose root element sits in the messages namespace
 * while its four child elements are unqualified. JAXB reads and writes the fields directly, so the
 * accessors serve Java callers only and are not called during marshalling. The propOrder list
 * fixes the output order as QCID, Position, WorkQueueID, VesselID.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Event by which the TLS reports that a QC started working: the QC, its position, and
 * the work queue and vessel visit it works on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "qcid",
    "position",
    "workQueueID",
    "vesselID"
})
@XmlRootElement(name = "QCStartedOperationEvent", namespace = "kalmar.com/SN4/messages")
public class QCStartedOperationEvent extends Event implements Serializable {

    // Fixed version for Java serialization; streams written with a different value fail to
    // deserialize into this class.
    private static final long serialVersionUID = 1L;

    // The empty namespace keeps these child elements unqualified; required only marks them
    // mandatory in the generated schema, and a null field is still marshalled by leaving its
    // element out.
    @XmlElement(name = "QCID", namespace = "", required = true)
    protected String qcid;
    @XmlElement(name = "Position", namespace = "", required = true)
    protected QCPosition position;
    // Optional elements: when null they are omitted from the XML, and an absent element unmarshals
    // to null.
    @XmlElement(name = "WorkQueueID", namespace = "")
    protected String workQueueID;
    @XmlElement(name = "VesselID", namespace = "")
    protected String vesselID;

    /**
     * Gets the ID of the QC.
     *
     * @return the ID of the QC, or null when not set
     */
    public String getQCID() {
        return qcid;
    }

    /**
     * Sets the ID of the QC.
     *
     * @param inValue the ID of the QC
     */
    public void setQCID(final String inValue) {
        qcid = inValue;
    }

    /**
     * Gets the position of the QC.
     *
     * @return the position of the QC, or null when not set
     */
    public QCPosition getPosition() {
        return position;
    }

    /**
     * Sets the position of the QC.
     *
     * @param inValue the position of the QC
     */
    public void setPosition(final QCPosition inValue) {
        position = inValue;
    }

    /**
     * Gets the ID of the work queue.
     *
     * @return the ID of the work queue, or null when not set
     */
    public String getWorkQueueID() {
        return workQueueID;
    }

    /**
     * Sets the ID of the work queue.
     *
     * @param inValue the ID of the work queue, null to leave it out
     */
    public void setWorkQueueID(final String inValue) {
        workQueueID = inValue;
    }

    /**
     * Gets the ID of the vessel visit.
     *
     * @return the ID of the vessel visit, or null when not set
     */
    public String getVesselID() {
        return vesselID;
    }

    /**
     * Sets the ID of the vessel visit.
     *
     * @param inValue the ID of the vessel visit, null to leave it out
     */
    public void setVesselID(final String inValue) {
        vesselID = inValue;
    }

}
