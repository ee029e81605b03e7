package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ChassisInformation complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ChassisInformation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{kalmar.com/TOS/extension}PositionOnChassisDefinition" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Type" use="required" type="{kalmar.com/common/enums}ChassisTypeEnum" />
 *       &lt;attribute name="Length" use="required" type="{kalmar.com/common/enums}ChassisLengthEnum" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChassisInformation", namespace = "kalmar.com/TOS/extension", propOrder = {
    "positionOnChassisDefinition"
})
public class ChassisInformation implements Serializable
{

    // Changing this value makes instances written by Java serialization under the old value fail
    // to deserialize with InvalidClassException.
    private final static long serialVersionUID = 1L;
    // With FIELD access JAXB reads and writes the fields directly, not the getters. propOrder must
    // name this field exactly, or building the JAXBContext fails. required = true is only a schema
    // hint and is not checked when the field is set.
    @XmlElement(name = "PositionOnChassisDefinition", namespace = "kalmar.com/TOS/extension", required = true)
    protected List<PositionOnChassisDefinition> positionOnChassisDefinition;
    // Type and Length are XML attributes, so they are left out of propOrder; a null value here
    // means the attribute is not written.
    @XmlAttribute(name = "Type", required = true)
    protected ChassisTypeEnum type;
    @XmlAttribute(name = "Length", required = true)
    protected ChassisLengthEnum length;

    /**
     * Gets the value of the positionOnChassisDefinition property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the positionOnChassisDefinition property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getPositionOnChassisDefinition().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link PositionOnChassisDefinition }
     * 
     * 
     */
    public List<PositionOnChassisDefinition> getPositionOnChassisDefinition() {
        // The list is created on first access, so this getter never returns null and callers add
        // items in place. A document with no PositionOnChassisDefinition leaves the field null
        // until this runs. Duplicates and insertion order are kept, and that order is the element
        // order on marshal.
        if (positionOnChassisDefinition == null) {
            positionOnChassisDefinition = new ArrayList<PositionOnChassisDefinition>();
        }
        return this.positionOnChassisDefinition;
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
     * Gets the value of the length property.
     * 
     * @return
     *     possible object is
     *     {@link ChassisLengthEnum }
     *     
     */
    public ChassisLengthEnum getLength() {
        return length;
    }

    /**
     * Sets the value of the length property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChassisLengthEnum }
     *     
     */
    public void setLength(ChassisLengthEnum value) {
        this.length = value;
    }

}
