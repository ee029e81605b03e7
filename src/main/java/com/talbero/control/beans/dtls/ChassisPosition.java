package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ChassisPosition complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChassisPosition", namespace = "kalmar.com/common/types", propOrder = {
    "chassisCombination",
    "transferPoint",
    "positionOnChassis",
    "doorOrientation"
})
public class ChassisPosition
    extends PositionBase
    implements Serializable
{

    // This class is Serializable, so changing this value breaks deserialization of instances
    // stored under the old one.
    private final static long serialVersionUID = 1L;
    // propOrder fixes the order of the four elements below, and the elements inherited from
    // PositionBase are marshalled before them. Each propOrder entry must match a field name, or
    // the JAXBContext cannot be built.
    @XmlElement(name = "ChassisCombination", required = true)
    protected ChassisCombination chassisCombination;
    // Typed as TransferPointBase, so it can hold any subclass. With FIELD access JAXB binds this
    // field, not the getter.
    @XmlElement(name = "TransferPoint", required = true)
    protected TransferPointBase transferPoint;
    // This is a free-form string, and nothing in this class checks it against any
    // PositionOnChassisDefinition.
    @XmlElement(name = "PositionOnChassis", required = true)
    protected String positionOnChassis;
    // @XmlSchemaType only shapes a schema derived from these classes. The Java value is still a
    // CardinalDirectionEnum constant, and required = true is not enforced by the setter.
    @XmlElement(name = "DoorOrientation", required = true)
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum doorOrientation;

    /**
     * Gets the value of the chassisCombination property.
     * 
     * @return
     *     possible object is
     *     {@link ChassisCombination }
     *     
     */
    public ChassisCombination getChassisCombination() {
        return chassisCombination;
    }

    /**
     * Sets the value of the chassisCombination property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChassisCombination }
     *     
     */
    public void setChassisCombination(ChassisCombination value) {
        this.chassisCombination = value;
    }

    /**
     * Gets the value of the transferPoint property.
     * 
     * @return
     *     possible object is
     *     {@link TransferPointBase }
     *     
     */
    public TransferPointBase getTransferPoint() {
        return transferPoint;
    }

    /**
     * Sets the value of the transferPoint property.
     * 
     * @param value
     *     allowed object is
     *     {@link TransferPointBase }
     *     
     */
    public void setTransferPoint(TransferPointBase value) {
        this.transferPoint = value;
    }

    /**
     * Gets the value of the positionOnChassis property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPositionOnChassis() {
        return positionOnChassis;
    }

    /**
     * Sets the value of the positionOnChassis property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPositionOnChassis(String value) {
        this.positionOnChassis = value;
    }

    /**
     * Gets the value of the doorOrientation property.
     * 
     * @return
     *     possible object is
     *     {@link CardinalDirectionEnum }
     *     
     */
    public CardinalDirectionEnum getDoorOrientation() {
        return doorOrientation;
    }

    /**
     * Sets the value of the doorOrientation property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardinalDirectionEnum }
     *     
     */
    public void setDoorOrientation(CardinalDirectionEnum value) {
        this.doorOrientation = value;
    }

}
