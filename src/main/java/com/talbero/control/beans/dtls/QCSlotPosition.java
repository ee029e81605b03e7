/*
 * Binds a slot at a quay crane as five child elements in propOrder: a stack, a tier, the door
 * orientation, the crane ID and an optional relative position. Four of them are marked required,
 * and the Tentative attribute is inherited from PositionBase.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Slot position at a quay crane, given by stack, tier, door orientation and crane ID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QCSlotPosition", namespace = "kalmar.com/common/types", propOrder = {
    "stack",
    "tier",
    "doorOrientation",
    "qcid",
    "relativePosition"
})
public class QCSlotPosition
    extends PositionBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "Stack", required = true)
    protected DynamicStack stack;
    // Tier is kept as free text rather than a number, so no numeric range is checked here.
    @XmlElement(name = "Tier", required = true)
    protected String tier;
    @XmlElement(name = "DoorOrientation", required = true)
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum doorOrientation;
    @XmlElement(name = "QCID", required = true)
    protected String qcid;
    // The only optional element; null leaves it out of the XML.
    @XmlElement(name = "RelativePosition")
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum relativePosition;

    
    public DynamicStack getStack() {
        return stack;
    }

    
    public void setStack(DynamicStack value) {
        this.stack = value;
    }

    
    public String getTier() {
        return tier;
    }

    
    public void setTier(String value) {
        this.tier = value;
    }

    
    public CardinalDirectionEnum getDoorOrientation() {
        return doorOrientation;
    }

    
    public void setDoorOrientation(CardinalDirectionEnum value) {
        this.doorOrientation = value;
    }

    
    public String getQCID() {
        return qcid;
    }

    
    public void setQCID(String value) {
        this.qcid = value;
    }

    
    public CardinalDirectionEnum getRelativePosition() {
        return relativePosition;
    }

    
    public void setRelativePosition(CardinalDirectionEnum value) {
        this.relativePosition = value;
    }

}
