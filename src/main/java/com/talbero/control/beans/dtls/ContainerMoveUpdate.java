package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerMoveUpdate complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ContainerMoveUpdate">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ContainerMoveID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Target" type="{kalmar.com/TOS/move/types}TargetBase" minOccurs="0"/>
 *         &lt;element name="MoveType" type="{kalmar.com/TOS/move/enums}ContainerMoveTypeEnum" minOccurs="0"/>
 *         &lt;element name="MoveSequenceIdentifier" type="{http://www.w3.org/2001/XMLSchema}double" minOccurs="0"/>
 *         &lt;element name="Priority" type="{kalmar.com/TOS/move/enums}ContainerMovePriorityEnum" default="Normal" minOccurs="0"/>
 *         &lt;element name="Bypass" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *         &lt;element name="Hold" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerMoveUpdate", namespace = "kalmar.com/TOS/move/types", propOrder = {"containerMoveID", "target", "moveType", "moveSequenceIdentifier", "priority", "bypass", "hold"})
public class ContainerMoveUpdate implements Serializable{

    // Changing this number breaks reading earlier serialized instances.
    private final static long serialVersionUID = 1L;
    // The only required element. Everything after it is optional and may stay null.
    @XmlElement(name = "ContainerMoveID", required = true)
    protected String containerMoveID;
    @XmlElement(name = "Target")
    protected TargetBase target;
    // When null, no MoveType element is written; the schema gives no default.
    @XmlElement(name = "MoveType")
    @XmlSchemaType(name = "string")
    protected ContainerMoveTypeEnum moveType;
    // Kept as a Double rather than a double, so an absent element (null) can be told apart from
    // 0.0.
    @XmlElement(name = "MoveSequenceIdentifier")
    protected Double moveSequenceIdentifier;
    // "Normal" is the schema default, but nothing here applies it when the element is absent. The
    // field then stays null, and getPriority() returns null.
    @XmlElement(name = "Priority", defaultValue = "Normal")
    @XmlSchemaType(name = "string")
    protected ContainerMovePriorityEnum priority;
    // false is only the schema default. An unset field is null, and isBypass() returns it
    // unchanged.
    @XmlElement(name = "Bypass", defaultValue = "false")
    protected Boolean bypass;
    // The same rule as Bypass: null when absent, with schema default false.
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
        // Unboxing this into a boolean throws NullPointerException when bypass is unset. Treat
        // null as false to match the schema.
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
        // The same null rule as isBypass: unset means null, and the schema meaning is false.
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
