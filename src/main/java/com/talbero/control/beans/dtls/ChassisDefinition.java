package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 The properties of a chassis.
 *             
 * 
 * <p>Java class for ChassisDefinition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ChassisDefinition">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ChassisID" type="{kalmar.com/common/types}EquipmentID"/>
 *         &lt;element name="Length" type="{kalmar.com/common/enums}ChassisLengthEnum"/>
 *         &lt;element name="SideLoaders" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="MeasuredLength" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" minOccurs="0"/>
 *         &lt;element name="MeasuredHeight" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="RelativePosition" use="required" type="{kalmar.com/common/enums}ChassisRelativePositionEnum" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChassisDefinition", namespace = "kalmar.com/common/types", propOrder = {
    "chassisID",
    "length",
    "sideLoaders",
    "measuredLength",
    "measuredHeight"
})
public class ChassisDefinition implements Serializable {

    // Changing this makes instances serialized before the change unreadable.
    private final static long serialVersionUID = 1L;
    // A plain String, whereas ChassisCombination types its ID as EquipmentID.
    @XmlElement(name = "ChassisID", required = true)
    protected String chassisID;
    // Written as the enum's XML literal; it is required in the schema only.
    @XmlElement(name = "Length", required = true)
    @XmlSchemaType(name = "string")
    protected ChassisLengthEnum length;
    // Boolean, not boolean, so an absent element leaves this null; the false default is not
    // applied. Unboxing it directly throws NullPointerException.
    @XmlElement(name = "SideLoaders", defaultValue = "false")
    protected Boolean sideLoaders;
    // Long for unsignedInt, 0 to 4294967295; null omits the element.
    @XmlElement(name = "MeasuredLength")
    @XmlSchemaType(name = "unsignedInt")
    protected Long measuredLength;
    // Same range and null handling as MeasuredLength.
    @XmlElement(name = "MeasuredHeight")
    @XmlSchemaType(name = "unsignedInt")
    protected Long measuredHeight;
    // Written as an XML attribute on ChassisDefinition rather than as a child element, which is
    // why propOrder omits it.
    @XmlAttribute(name = "RelativePosition", required = true)
    protected ChassisRelativePositionEnum relativePosition;

    /**
     * Gets the value of the chassisID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getChassisID() {
        return chassisID;
    }

    /**
     * Sets the value of the chassisID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setChassisID(String value) {
        this.chassisID = value;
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

    /**
     * Gets the value of the sideLoaders property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSideLoaders() {
        // May return null, so test it with Boolean.TRUE.equals(...) rather than unboxing.
        return sideLoaders;
    }

    /**
     * Sets the value of the sideLoaders property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSideLoaders(Boolean value) {
        this.sideLoaders = value;
    }

    /**
     * Gets the value of the measuredLength property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMeasuredLength() {
        return measuredLength;
    }

    /**
     * Sets the value of the measuredLength property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMeasuredLength(Long value) {
        this.measuredLength = value;
    }

    /**
     * Gets the value of the measuredHeight property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMeasuredHeight() {
        return measuredHeight;
    }

    /**
     * Sets the value of the measuredHeight property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMeasuredHeight(Long value) {
        this.measuredHeight = value;
    }

    /**
     * Gets the value of the relativePosition property.
     * 
     * @return
     *     possible object is
     *     {@link ChassisRelativePositionEnum }
     *     
     */
    public ChassisRelativePositionEnum getRelativePosition() {
        // Null when the RelativePosition attribute was absent, since JAXB does not enforce
        // required attributes without schema validation.
        return relativePosition;
    }

    /**
     * Sets the value of the relativePosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChassisRelativePositionEnum }
     *     
     */
    public void setRelativePosition(ChassisRelativePositionEnum value) {
        this.relativePosition = value;
    }

}
