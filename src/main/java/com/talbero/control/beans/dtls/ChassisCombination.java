package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 The properties of a whole truck with chassis.
 *             
 * 
 * <p>Java class for ChassisCombination complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ChassisCombination">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="EquipmentID" type="{kalmar.com/common/types}EquipmentID"/>
 *         &lt;element name="Type" type="{kalmar.com/common/enums}ChassisTypeEnum"/>
 *         &lt;element name="ChassisDefinition" type="{kalmar.com/common/types}ChassisDefinition" maxOccurs="unbounded"/>
 *         &lt;element name="OverallLength" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChassisCombination", namespace = "kalmar.com/common/types", propOrder = {
    "equipmentID",
    "type",
    "chassisDefinition",
    "overallLength"
})
public class ChassisCombination implements Serializable {

    // Changing this makes instances serialized before the change unreadable.
    private final static long serialVersionUID = 1L;
    // Typed as EquipmentID here, while ChassisDefinition stores its ChassisID as a plain String.
    @XmlElement(name = "EquipmentID", required = true)
    protected EquipmentID equipmentID;
    // Written as the enum's XML literal. It is required in the schema but may still be null in
    // memory.
    @XmlElement(name = "Type", required = true)
    @XmlSchemaType(name = "string")
    protected ChassisTypeEnum type;
    // The schema needs at least one chassis, repeated without a wrapper element. An empty list
    // writes no ChassisDefinition element.
    @XmlElement(name = "ChassisDefinition", required = true)
    protected List<ChassisDefinition> chassisDefinition;
    // Long holds unsignedInt's 0 to 4294967295 range; null omits the element.
    @XmlElement(name = "OverallLength")
    @XmlSchemaType(name = "unsignedInt")
    protected Long overallLength;

    /**
     * Gets the value of the equipmentID property.
     * 
     * @return
     *     possible object is
     *     {@link EquipmentID }
     *     
     */
    public EquipmentID getEquipmentID() {
        return equipmentID;
    }

    /**
     * Sets the value of the equipmentID property.
     * 
     * @param value
     *     allowed object is
     *     {@link EquipmentID }
     *     
     */
    public void setEquipmentID(EquipmentID value) {
        this.equipmentID = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link ChassisTypeEnum }
     *     
     */
    public ChassisTypeEnum getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChassisTypeEnum }
     *     
     */
    public void setType(ChassisTypeEnum value) {
        this.type = value;
    }

    /**
     * Gets the value of the chassisDefinition property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the chassisDefinition property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getChassisDefinition().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ChassisDefinition }
     * 
     * 
     */
    public List<ChassisDefinition> getChassisDefinition() {
        // Null after unmarshalling until first call. There is no setter, so add chassis through
        // the returned live list.
        if (chassisDefinition == null) {
            chassisDefinition = new ArrayList<ChassisDefinition>();
        }
        return this.chassisDefinition;
    }

    /**
     * Gets the value of the overallLength property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getOverallLength() {
        return overallLength;
    }

    /**
     * Sets the value of the overallLength property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setOverallLength(Long value) {
        // Values outside unsignedInt's range are stored and written unchanged.
        this.overallLength = value;
    }

}
