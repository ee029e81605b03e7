package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TruckPosition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TruckPosition">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/common/types}PositionBase">
 *       &lt;sequence>
 *         &lt;element name="EquipmentID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DoorDirection" type="{kalmar.com/common/enums}CardinalDirectionEnum"/>
 *         &lt;element name="PositionOnChassis" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TruckPosition", namespace = "kalmar.com/TOS/common/types", propOrder = {
    "equipmentID",
    "doorDirection",
    "positionOnChassis"
})
public class TruckPosition
    extends PositionBase implements Serializable {

    private final static long serialVersionUID = 1L;
    // All three elements are required. They are written after the PositionBase content, in the
    // propOrder sequence EquipmentID, DoorDirection, PositionOnChassis.
    @XmlElement(name = "EquipmentID", required = true)
    protected String equipmentID;
    // DoorDirection is mandatory here, unlike the optional spreader positions in
    // TransferredContainer. Leaving it null yields a document that fails schema validation.
    @XmlElement(name = "DoorDirection", required = true)
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum doorDirection;
    // PositionOnChassis is free text, not an enum. No format is checked on set, so the value is
    // passed through exactly as given.
    @XmlElement(name = "PositionOnChassis", required = true)
    protected String positionOnChassis;

    /**
     * Gets the value of the equipmentID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEquipmentID() {
        return equipmentID;
    }

    /**
     * Sets the value of the equipmentID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEquipmentID(String value) {
        this.equipmentID = value;
    }

    /**
     * Gets the value of the doorDirection property.
     * 
     * @return
     *     possible object is
     *     {@link CardinalDirectionEnum }
     *     
     */
    public CardinalDirectionEnum getDoorDirection() {
        return doorDirection;
    }

    /**
     * Sets the value of the doorDirection property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardinalDirectionEnum }
     *     
     */
    public void setDoorDirection(CardinalDirectionEnum value) {
        this.doorDirection = value;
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

}
