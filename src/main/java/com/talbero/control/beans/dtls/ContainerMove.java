package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Named type in the move types namespace. propOrder fixes the XML child order, so renaming a field
 * means updating this list; otherwise building the JAXB context fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerMove", namespace = "kalmar.com/TOS/move/types", propOrder = {
    "containerMoveID",
    "target",
    "moveType",
    "moveSequenceIdentifier",
    "priority",
    "bypass",
    "hold"
})
public class ContainerMove
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // ContainerMoveID, Target and MoveType are required. The remaining four are optional and stay
    // null when absent.
    @XmlElement(name = "ContainerMoveID", required = true)
    protected String containerMoveID;
    @XmlElement(name = "Target", required = true)
    protected TargetBase target;
    @XmlElement(name = "MoveType", required = true)
    @XmlSchemaType(name = "string")
    protected ContainerMoveTypeEnum moveType;
    // Boxed Double, so an absent value (null) stays distinct from 0.0.
    @XmlElement(name = "MoveSequenceIdentifier")
    protected Double moveSequenceIdentifier;
    // getPriority does not apply the Normal default and returns null when the element is missing.
    // Callers needing the effective value must map null to Normal.
    @XmlElement(name = "Priority", defaultValue = "Normal")
    @XmlSchemaType(name = "string")
    protected ContainerMovePriorityEnum priority;
    // isBypass and isHold return a Boolean that is null when the element is absent. Unboxing it in
    // a condition throws NullPointerException, so compare with Boolean.TRUE instead.
    @XmlElement(name = "Bypass", defaultValue = "false")
    protected Boolean bypass;
    @XmlElement(name = "Hold", defaultValue = "false")
    protected Boolean hold;

    /**
     * Gets the value of the containerMoveID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContainerMoveID() {
        return containerMoveID;
    }

    /**
     * Sets the value of the containerMoveID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContainerMoveID(String value) {
        this.containerMoveID = value;
    }

    /**
     * Gets the value of the target property.
     * 
     * @return
     *     possible object is
     *     {@link TargetBase }
     *     
     */
    public TargetBase getTarget() {
        return target;
    }

    /**
     * Sets the value of the target property.
     * 
     * @param value
     *     allowed object is
     *     {@link TargetBase }
     *     
     */
    public void setTarget(TargetBase value) {
        this.target = value;
    }

    /**
     * Gets the value of the moveType property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerMoveTypeEnum }
     *     
     */
    public ContainerMoveTypeEnum getMoveType() {
        return moveType;
    }

    /**
     * Sets the value of the moveType property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerMoveTypeEnum }
     *     
     */
    public void setMoveType(ContainerMoveTypeEnum value) {
        this.moveType = value;
    }

    /**
     * Gets the value of the moveSequenceIdentifier property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getMoveSequenceIdentifier() {
        return moveSequenceIdentifier;
    }

    /**
     * Sets the value of the moveSequenceIdentifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setMoveSequenceIdentifier(Double value) {
        this.moveSequenceIdentifier = value;
    }

    /**
     * Gets the value of the priority property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerMovePriorityEnum }
     *     
     */
    public ContainerMovePriorityEnum getPriority() {
        return priority;
    }

    /**
     * Sets the value of the priority property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerMovePriorityEnum }
     *     
     */
    public void setPriority(ContainerMovePriorityEnum value) {
        this.priority = value;
    }

    /**
     * Gets the value of the bypass property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isBypass() {
        return bypass;
    }

    /**
     * Sets the value of the bypass property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setBypass(Boolean value) {
        this.bypass = value;
    }

    /**
     * Gets the value of the hold property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isHold() {
        return hold;
    }

    /**
     * Sets the value of the hold property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setHold(Boolean value) {
        this.hold = value;
    }

}
