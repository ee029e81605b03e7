/*
 * Binds a position at a quay crane as seven child elements written in the fixed propOrder
 * sequence. Four string identifiers locate the crane, vessel visit, bay and work queue, and three
 * cardinal directions give the door orientation and the relative twin and tandem placement. The
 * Tentative attribute comes from PositionBase. Its XML type is declared in a different namespace
 * from the other position types listed in PositionBase.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Position at a quay crane, given by crane, vessel visit, bay and work queue,
 * with the door orientation and the relative twin and tandem positions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QCPosition", namespace = "kalmar.com/TOS/common/types", propOrder = {
    "qcid",
    "vesselVisitID",
    "bayID",
    "workQueueID",
    "doorOrientation",
    "twinRelativePosition",
    "tandemRelativePosition"
})
public class QCPosition
    extends PositionBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // The four identifiers are optional and a null leaves its element out, so a position may give,
    // for example, only the crane ID and the door orientation.
    @XmlElement(name = "QCID")
    protected String qcid;
    @XmlElement(name = "VesselVisitID")
    protected String vesselVisitID;
    @XmlElement(name = "BayID")
    protected String bayID;
    @XmlElement(name = "WorkQueueID")
    protected String workQueueID;
    // The only required element in this type; every other field may stay null.
    @XmlElement(name = "DoorOrientation", required = true)
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum doorOrientation;
    // Optional relative directions for twin and tandem placement; null omits the element.
    @XmlElement(name = "TwinRelativePosition")
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum twinRelativePosition;
    @XmlElement(name = "TandemRelativePosition")
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum tandemRelativePosition;

    
    public String getQCID() {
        return qcid;
    }

    
    public void setQCID(String value) {
        this.qcid = value;
    }

    
    public String getVesselVisitID() {
        return vesselVisitID;
    }

    
    public void setVesselVisitID(String value) {
        this.vesselVisitID = value;
    }

    
    public String getBayID() {
        return bayID;
    }

    
    public void setBayID(String value) {
        this.bayID = value;
    }

    
    public String getWorkQueueID() {
        return workQueueID;
    }

    
    public void setWorkQueueID(String value) {
        this.workQueueID = value;
    }

    
    public CardinalDirectionEnum getDoorOrientation() {
        return doorOrientation;
    }

    
    public void setDoorOrientation(CardinalDirectionEnum value) {
        this.doorOrientation = value;
    }

    
    public CardinalDirectionEnum getTwinRelativePosition() {
        return twinRelativePosition;
    }

    
    public void setTwinRelativePosition(CardinalDirectionEnum value) {
        this.twinRelativePosition = value;
    }

    
    public CardinalDirectionEnum getTandemRelativePosition() {
        return tandemRelativePosition;
    }

    
    public void setTandemRelativePosition(CardinalDirectionEnum value) {
        this.tandemRelativePosition = value;
    }

}
