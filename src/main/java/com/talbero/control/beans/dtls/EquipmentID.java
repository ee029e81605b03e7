package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for EquipmentID complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EquipmentID", namespace = "kalmar.com/common/types", propOrder = {
    "value"
})
public class EquipmentID
    implements Serializable
{

    // The identifier is the element's text, and EquipmentPoolID is an optional attribute. For
    // example, an element with attribute EquipmentPoolID="P1" and text E7 yields value "E7". The
    // element's own name is set by the field that holds it.
    private final static long serialVersionUID = 1L;
    @XmlValue
    protected String value;
    // Optional; null leaves the attribute out.
    @XmlAttribute(name = "EquipmentPoolID")
    protected String equipmentPoolID;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the equipmentPoolID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEquipmentPoolID() {
        return equipmentPoolID;
    }

    /**
     * Sets the value of the equipmentPoolID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEquipmentPoolID(String value) {
        this.equipmentPoolID = value;
    }

}
