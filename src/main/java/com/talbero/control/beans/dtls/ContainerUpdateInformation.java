package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for ContainerUpdateInformation complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerUpdateInformation", namespace = "kalmar.com/common/types", propOrder = {
    "containerID",
    "isoCode",
    "doorOrientation",
    "position",
    "length",
    "height",
    "width",
    "weight",
    "category",
    "metadata"
})
public class ContainerUpdateInformation
    implements Serializable
{

    // Fields are bound directly, so renaming a Java field leaves the XML unchanged. Element names
    // come from the XmlElement annotations and element order from propOrder, which must list every
    // bound field by its Java name. serialVersionUID stays at 1 so Java-serialized instances of
    // this layout still read back.
    private final static long serialVersionUID = 1L;
    // No element here is marked required, so any field may be null after unmarshalling. A null
    // field is left out of the marshalled XML.
    @XmlElement(name = "ContainerID")
    protected ContainerID containerID;
    @XmlElement(name = "ISOCode")
    protected String isoCode;
    // The enum is written as its XML text form, not its Java constant name.
    @XmlElement(name = "DoorOrientation")
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum doorOrientation;
    @XmlElement(name = "Position")
    protected PositionBase position;
    // unsignedInt spans 0 to 4294967295, beyond the range of int, so it maps to long. The wrapper
    // Long keeps an absent element as null instead of 0. Height, Width and Weight follow the same
    // rule.
    @XmlElement(name = "Length")
    @XmlSchemaType(name = "unsignedInt")
    protected Long length;
    @XmlElement(name = "Height")
    @XmlSchemaType(name = "unsignedInt")
    protected Long height;
    @XmlElement(name = "Width")
    @XmlSchemaType(name = "unsignedInt")
    protected Long width;
    @XmlElement(name = "Weight")
    @XmlSchemaType(name = "unsignedInt")
    protected Long weight;
    @XmlElement(name = "Category")
    protected String category;
    // Metadata is an anonymous nested type, so it exists only inside this element.
    @XmlElement(name = "Metadata")
    protected ContainerUpdateInformation.Metadata metadata;

    /**
     * Gets the value of the containerID property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerID }
     *     
     */
    public ContainerID getContainerID() {
        // Returns the held object itself, so changes made through it show up in this instance.
        return containerID;
    }

    /**
     * Sets the value of the containerID property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerID }
     *     
     */
    
    public void setContainerID(ContainerID value) {
        this.containerID = value;
    }

    /**
     * Gets the value of the isoCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getISOCode() {
        return isoCode;
    }

    /**
     * Sets the value of the isoCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setISOCode(String value) {
        this.isoCode = value;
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

    /**
     * Gets the value of the position property.
     * 
     * @return
     *     possible object is
     *     {@link PositionBase }
     *     
     */
    public PositionBase getPosition() {
        return position;
    }

    /**
     * Sets the value of the position property.
     * 
     * @param value
     *     allowed object is
     *     {@link PositionBase }
     *     
     */
    public void setPosition(PositionBase value) {
        this.position = value;
    }

    /**
     * Gets the value of the length property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getLength() {
        return length;
    }

    /**
     * Sets the value of the length property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setLength(Long value) {
        // The setter does not check the unsignedInt range; a negative value is stored as given.
        // Null drops the element from the output.
        this.length = value;
    }

    /**
     * Gets the value of the height property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getHeight() {
        return height;
    }

    /**
     * Sets the value of the height property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setHeight(Long value) {
        this.height = value;
    }

    /**
     * Gets the value of the width property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getWidth() {
        return width;
    }

    /**
     * Sets the value of the width property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setWidth(Long value) {
        this.width = value;
    }

    /**
     * Gets the value of the weight property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getWeight() {
        return weight;
    }

    /**
     * Sets the value of the weight property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setWeight(Long value) {
        // Weight, like the sizes, is a whole number with no fraction.
        this.weight = value;
    }

    /**
     * Gets the value of the category property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCategory() {
        return category;
    }

    /**
     * Sets the value of the category property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCategory(String value) {
        this.category = value;
    }

    /**
     * Gets the value of the metadata property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerUpdateInformation.Metadata }
     *     
     */
    public ContainerUpdateInformation.Metadata getMetadata() {
        return metadata;
    }

    /**
     * Sets the value of the metadata property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerUpdateInformation.Metadata }
     *     
     */
    public void setMetadata(ContainerUpdateInformation.Metadata value) {
        // Passing null removes the whole Metadata element, lists included.
        this.metadata = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "additionalAttribute",
        "commodityCode",
        "etd",
        "departureCarrierID",
        "customAttribute",
        "hold",
        "plugStatus",
        "twistlockWidth",
        "currentVolume"
    })
    public static class Metadata
        implements Serializable
    {

        // Every Metadata element is optional. List-valued elements repeat once per entry and have
        // no setter, so they are filled through their getters.
        private final static long serialVersionUID = 1L;
        // Enum lists are written as repeated elements, each holding one value's XML text, in list
        // order.
        @XmlElement(name = "AdditionalAttribute")
        @XmlSchemaType(name = "string")
        protected List<ContainerAttributeEnum> additionalAttribute;
        @XmlElement(name = "CommodityCode")
        @XmlSchemaType(name = "string")
        protected List<CommodityCodeEnum> commodityCode;
        // XMLGregorianCalendar keeps the xsd:dateTime fields as written, including an absent
        // timezone.
        @XmlElement(name = "ETD")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar etd;
        @XmlElement(name = "DepartureCarrierID")
        protected String departureCarrierID;
        @XmlElement(name = "CustomAttribute")
        protected List<CustomAttribute> customAttribute;
        // The wrapper Boolean gives three states: true, false, and null when the element is
        // absent.
        @XmlElement(name = "Hold")
        protected Boolean hold;
        @XmlElement(name = "PlugStatus")
        @XmlSchemaType(name = "string")
        protected PlugStatusEnum plugStatus;
        @XmlElement(name = "TwistlockWidth")
        @XmlSchemaType(name = "string")
        protected TwistlockWidthEnum twistlockWidth;
        @XmlElement(name = "CurrentVolume")
        @XmlSchemaType(name = "string")
        protected ContainerVolumeEnum currentVolume;

        /**
         * Gets the value of the additionalAttribute property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the additionalAttribute property.
         * 
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getAdditionalAttribute().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list
         * {@link ContainerAttributeEnum }
         * 
         * 
         */
        public List<ContainerAttributeEnum> getAdditionalAttribute() {
            // Created on first access, so the getter never returns null. An instance whose list
            // was never touched keeps a null field. A null or empty list writes no
            // AdditionalAttribute element.
            if (additionalAttribute == null) {
                additionalAttribute = new ArrayList<ContainerAttributeEnum>();
            }
            return this.additionalAttribute;
        }

        /**
         * Gets the value of the commodityCode property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the commodityCode property.
         * 
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getCommodityCode().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list
         * {@link CommodityCodeEnum }
         * 
         * 
         */
        public List<CommodityCodeEnum> getCommodityCode() {
            // Same lazy creation as the other lists. Duplicate codes are kept and written once
            // each.
            if (commodityCode == null) {
                commodityCode = new ArrayList<CommodityCodeEnum>();
            }
            return this.commodityCode;
        }

        /**
         * Gets the value of the etd property.
         * 
         * @return
         *     possible object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public XMLGregorianCalendar getETD() {
            // The returned calendar is the held object, and XMLGregorianCalendar is mutable, so
            // changes to it alter this instance.
            return etd;
        }

        /**
         * Sets the value of the etd property.
         * 
         * @param value
         *     allowed object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public void setETD(XMLGregorianCalendar value) {
            this.etd = value;
        }

        /**
         * Gets the value of the departureCarrierID property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getDepartureCarrierID() {
            return departureCarrierID;
        }

        /**
         * Sets the value of the departureCarrierID property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setDepartureCarrierID(String value) {
            this.departureCarrierID = value;
        }

        /**
         * Gets the value of the customAttribute property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the customAttribute property.
         * 
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getCustomAttribute().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list
         * {@link CustomAttribute }
         * 
         * 
         */
        public List<CustomAttribute> getCustomAttribute() {
            // Lazily created like the other lists; entries keep their insertion order in the
            // output.
            if (customAttribute == null) {
                customAttribute = new ArrayList<CustomAttribute>();
            }
            return this.customAttribute;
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
            // Returns Boolean, not boolean, and yields null when Hold was absent. Using it
            // directly in a condition then throws NullPointerException on unboxing.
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

        /**
         * Gets the value of the plugStatus property.
         * 
         * @return
         *     possible object is
         *     {@link PlugStatusEnum }
         *     
         */
        public PlugStatusEnum getPlugStatus() {
            return plugStatus;
        }

        /**
         * Sets the value of the plugStatus property.
         * 
         * @param value
         *     allowed object is
         *     {@link PlugStatusEnum }
         *     
         */
        public void setPlugStatus(PlugStatusEnum value) {
            this.plugStatus = value;
        }

        /**
         * Gets the value of the twistlockWidth property.
         * 
         * @return
         *     possible object is
         *     {@link TwistlockWidthEnum }
         *     
         */
        public TwistlockWidthEnum getTwistlockWidth() {
            // Null means the element was absent; no default is applied.
            return twistlockWidth;
        }

        /**
         * Sets the value of the twistlockWidth property.
         * 
         * @param value
         *     allowed object is
         *     {@link TwistlockWidthEnum }
         *     
         */
        public void setTwistlockWidth(TwistlockWidthEnum value) {
            this.twistlockWidth = value;
        }

        /**
         * Gets the value of the currentVolume property.
         * 
         * @return
         *     possible object is
         *     {@link ContainerVolumeEnum }
         *     
         */
        public ContainerVolumeEnum getCurrentVolume() {
            return currentVolume;
        }

        /**
         * Sets the value of the currentVolume property.
         * 
         * @param value
         *     allowed object is
         *     {@link ContainerVolumeEnum }
         *     
         */
        public void setCurrentVolume(ContainerVolumeEnum value) {
            this.currentVolume = value;
        }

    }

}
