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
 *                 The general status of a CHE.
 *             
 * 
 * <p>Java class for CHEStatus complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CHEStatus">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CHEID" type="{kalmar.com/common/types}CHEID"/>
 *         &lt;element name="Operational" type="{kalmar.com/TOS/common/enums}CHEOperationalStatusEnum"/>
 *         &lt;element name="Mode" type="{kalmar.com/TOS/common/enums}CHEModeEnum"/>
 *         &lt;element name="CarriedContainerID" type="{kalmar.com/common/types}ContainerIdentification" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="LimpMode" type="{kalmar.com/TOS/common/enums}CHELimpModeEnum" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CHEStatus", namespace = "kalmar.com/TOS/common/types", propOrder = {
    "cheid",
    "operational",
    "mode",
    "carriedContainerID",
    "limpMode"
})
public class CHEStatus implements Serializable {

    private final static long serialVersionUID = 1L;
    // Required in the schema only. JAXB leaves this null when the element is missing, so callers
    // must check.
    @XmlElement(name = "CHEID", required = true)
    protected String cheid;
    // The schema type is string, and the XML carries the enum's @XmlEnumValue literal, e.g.
    // "Operational".
    @XmlElement(name = "Operational", required = true)
    @XmlSchemaType(name = "string")
    protected CHEOperationalStatusEnum operational;
    // Both Operational and Mode must be set before marshalling for schema-valid output, because a
    // null field writes no element.
    @XmlElement(name = "Mode", required = true)
    @XmlSchemaType(name = "string")
    protected CHEModeEnum mode;
    // Zero or more carried containers, written as repeated CarriedContainerID elements with no
    // wrapper.
    @XmlElement(name = "CarriedContainerID")
    protected List<ContainerIdentification> carriedContainerID;
    // Repeated LimpMode elements, one per entry. Duplicates and order are kept as received.
    @XmlElement(name = "LimpMode")
    @XmlSchemaType(name = "string")
    protected List<CHELimpModeEnum> limpMode;

    /**
     * Gets the value of the cheid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCHEID() {
        return cheid;
    }

    /**
     * Sets the value of the cheid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCHEID(String value) {
        this.cheid = value;
    }

    /**
     * Gets the value of the operational property.
     * 
     * @return
     *     possible object is
     *     {@link CHEOperationalStatusEnum }
     *     
     */
    public CHEOperationalStatusEnum getOperational() {
        return operational;
    }

    /**
     * Sets the value of the operational property.
     * 
     * @param value
     *     allowed object is
     *     {@link CHEOperationalStatusEnum }
     *     
     */
    public void setOperational(CHEOperationalStatusEnum value) {
        this.operational = value;
    }

    /**
     * Gets the value of the mode property.
     * 
     * @return
     *     possible object is
     *     {@link CHEModeEnum }
     *     
     */
    public CHEModeEnum getMode() {
        return mode;
    }

    /**
     * Sets the value of the mode property.
     * 
     * @param value
     *     allowed object is
     *     {@link CHEModeEnum }
     *     
     */
    public void setMode(CHEModeEnum value) {
        this.mode = value;
    }

    /**
     * Gets the value of the carriedContainerID property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the carriedContainerID property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCarriedContainerID().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ContainerIdentification }
     * 
     * 
     */
    public List<ContainerIdentification> getCarriedContainerID() {
        // Null until first call when no CarriedContainerID element was unmarshalled. An empty list
        // and an absent one marshal alike, as no elements.
        if (carriedContainerID == null) {
            carriedContainerID = new ArrayList<ContainerIdentification>();
        }
        return this.carriedContainerID;
    }

    /**
     * Gets the value of the limpMode property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the limpMode property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLimpMode().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CHELimpModeEnum }
     * 
     * 
     */
    public List<CHELimpModeEnum> getLimpMode() {
        // Created lazily, like the other list getters. There is no setter, so adding to the
        // returned list is the only way to set limp modes.
        if (limpMode == null) {
            limpMode = new ArrayList<CHELimpModeEnum>();
        }
        return this.limpMode;
    }

}
