/*
 * Holds the fields shared by every target that lies under a QC; it is abstract, so only its
 * subclasses are instantiated. The XmlSeeAlso list registers the concrete discharge and load
 * targets with the JAXB context, so a field typed as this class or as TargetBase can be written
 * and read back as any of them through an xsi:type attribute. The five shared elements are written
 * before any element a subclass adds, in the order given by propOrder.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the targets under a QC: the QC position and the QC, vessel visit, work queue and
 * bay the move belongs to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QCTarget", namespace = "kalmar.com/SN4/types", propOrder = {
    "qcid",
    "position",
    "vesselVisitID",
    "workQueueID",
    "bayID"
})
@XmlSeeAlso({
    // A new subclass has to be listed here to be known to a JAXB context built from the base
    // classes rather than from that subclass directly.
    SingleQCDischargeTarget.class,
    SingleQCLoadTarget.class,
    SingleTwinBuildQCLoadTarget.class,
    SingleTandemBuildQCLoadTarget.class,
    SingleQuadBuildQCLoadTarget.class,
    TwinQCDischargeTarget.class,
    TwinQCLoadTarget.class,
    TwinQuadBuildQCLoadTarget.class
})
public abstract class QCTarget extends TargetBase implements Serializable {

    // Java serialization version of this base; each subclass declares its own value.
    private static final long serialVersionUID = 1L;

    // No namespace is given here, so qualification follows the package defaults rather than being
    // forced empty as in the message classes.
    @XmlElement(name = "QCID")
    protected String qcid;
    // Position is the only element marked required; all the others are optional and left out when
    // null.
    @XmlElement(name = "Position", required = true)
    protected QCPosition position;
    @XmlElement(name = "VesselVisitID")
    protected String vesselVisitID;
    @XmlElement(name = "WorkQueueID")
    protected String workQueueID;
    @XmlElement(name = "BayID")
    protected String bayID;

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
     * @param inValue the ID of the QC, null to leave it out
     */
    public void setQCID(final String inValue) {
        qcid = inValue;
    }

    /**
     * Gets the position under the QC.
     *
     * @return the position under the QC, or null when not set
     */
    public QCPosition getPosition() {
        return position;
    }

    /**
     * Sets the position under the QC.
     *
     * @param inValue the position under the QC
     */
    public void setPosition(final QCPosition inValue) {
        position = inValue;
    }

    /**
     * Gets the ID of the vessel visit.
     *
     * @return the ID of the vessel visit, or null when not set
     */
    public String getVesselVisitID() {
        return vesselVisitID;
    }

    /**
     * Sets the ID of the vessel visit.
     *
     * @param inValue the ID of the vessel visit, null to leave it out
     */
    public void setVesselVisitID(final String inValue) {
        vesselVisitID = inValue;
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
     * Gets the ID of the vessel bay.
     *
     * @return the ID of the vessel bay, or null when not set
     */
    public String getBayID() {
        return bayID;
    }

    /**
     * Sets the ID of the vessel bay.
     *
     * @param inValue the ID of the vessel bay, null to leave it out
     */
    public void setBayID(final String inValue) {
        bayID = inValue;
    }

}
