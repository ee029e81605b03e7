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
 * <p>Java class for Container complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Container", namespace = "kalmar.com/common/types", propOrder = {
    "guid",
    "id",
    "isoCode",
    "length",
    "height",
    "width",
    "weight",
    "measuredWeight",
    "measuredHeight",
    "category",
    "metadata"
})
public class Container
    implements Serializable
{

    // Container and Container.Metadata each carry their own serialVersionUID; changing either one
    // breaks Java deserialization of data stored under the old value.
    private final static long serialVersionUID = 1L;
    // GUID is the only element marked required = true. The setter does not check it, so a
    // Container built in code can hold a null GUID.
    @XmlElement(name = "GUID", required = true)
    protected ContainerGUID guid;
    // With FIELD access JAXB binds these fields, not the getGUID/getID style accessors. Renaming a
    // field means updating propOrder, while the XML name comes only from the annotation.
    @XmlElement(name = "ID")
    protected ContainerID id;
    @XmlElement(name = "ISOCode")
    protected String isoCode;
    // Length, height, width and weight are primitive longs. An absent element unmarshals as 0, and
    // a primitive is always written, so 0 cannot be told apart from missing. long is used because
    // unsignedInt spans 0 to 4294967295, which is past int's maximum of 2147483647. The setters
    // accept any long, including negative values.
    @XmlElement(name = "Length")
    @XmlSchemaType(name = "unsignedInt")
    protected long length;
    @XmlElement(name = "Height")
    @XmlSchemaType(name = "unsignedInt")
    protected long height;
    @XmlElement(name = "Width")
    @XmlSchemaType(name = "unsignedInt")
    protected long width;
    @XmlElement(name = "Weight")
    @XmlSchemaType(name = "unsignedInt")
    protected long weight;
    // Unlike weight, this is a boxed Long: null leaves the element out, so an absent measurement
    // stays distinct from 0. Unboxing a null into a long throws NullPointerException.
    @XmlElement(name = "MeasuredWeight")
    @XmlSchemaType(name = "unsignedInt")
    protected Long measuredWeight;
    @XmlElement(name = "MeasuredHeight")
    @XmlSchemaType(name = "unsignedInt")
    protected Long measuredHeight;
    @XmlElement(name = "Category")
    protected String category;
    // Metadata is optional, and null omits the whole Metadata element.
    @XmlElement(name = "Metadata")
    protected Container.Metadata metadata;

    /**
     * Gets the value of the guid property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerGUID }
     *     
     */
    public ContainerGUID getGUID() {
        return guid;
    }

    /**
     * Sets the value of the guid property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerGUID }
     *     
     */
    public void setGUID(ContainerGUID value) {
        this.guid = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerID }
     *     
     */
    public ContainerID getID() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerID }
     *     
     */
    public void setID(ContainerID value) {
        this.id = value;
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
     * Gets the value of the length property.
     * 
     */
    public long getLength() {
        return length;
    }

    /**
     * Sets the value of the length property.
     * 
     */
    public void setLength(long value) {
        this.length = value;
    }

    /**
     * Gets the value of the height property.
     * 
     */
    public long getHeight() {
        return height;
    }

    /**
     * Sets the value of the height property.
     * 
     */
    public void setHeight(long value) {
        this.height = value;
    }

    /**
     * Gets the value of the width property.
     * 
     */
    public long getWidth() {
        return width;
    }

    /**
     * Sets the value of the width property.
     * 
     */
    public void setWidth(long value) {
        this.width = value;
    }

    /**
     * Gets the value of the weight property.
     * 
     */
    public long getWeight() {
        return weight;
    }

    /**
     * Sets the value of the weight property.
     * 
     */
    public void setWeight(long value) {
        this.weight = value;
    }

    /**
     * Gets the value of the measuredWeight property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMeasuredWeight() {
        return measuredWeight;
    }

    /**
     * Sets the value of the measuredWeight property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMeasuredWeight(Long value) {
        this.measuredWeight = value;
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
     *     {@link Container.Metadata }
     *     
     */
    public Container.Metadata getMetadata() {
        return metadata;
    }

    /**
     * Sets the value of the metadata property.
     * 
     * @param value
     *     allowed object is
     *     {@link Container.Metadata }
     *     
     */
    public void setMetadata(Container.Metadata value) {
        this.metadata = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "etd",
        "departureCarrierID",
        "additionalAttribute",
        "commodityCode",
        "imdgCode",
        "positionDeviation",
        "customAttribute",
        "hold",
        "plugStatus",
        "twistlockWidth",
        "currentVolume"
    })
    public static class Metadata
        implements Serializable
    {

        // This is an anonymous type (name = ""), so it appears only inside Container's Metadata
        // element. It is static and holds no reference to an enclosing Container.
        private final static long serialVersionUID = 1L;
        // Bound to xs:dateTime. The timezone field may be undefined when the source text had none,
        // so compare or convert with that in mind.
        @XmlElement(name = "ETD")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar etd;
        @XmlElement(name = "DepartureCarrierID")
        protected String departureCarrierID;
        // AdditionalAttribute, CommodityCode and CustomAttribute repeat their element once per
        // list item, in list order, and duplicates are kept.
        @XmlElement(name = "AdditionalAttribute")
        @XmlSchemaType(name = "string")
        protected List<ContainerAttributeEnum> additionalAttribute;
        @XmlElement(name = "CommodityCode")
        @XmlSchemaType(name = "string")
        protected List<CommodityCodeEnum> commodityCode;
        @XmlElement(name = "IMDGCode")
        protected String imdgCode;
        @XmlElement(name = "PositionDeviation")
        protected Coordinate positionDeviation;
        @XmlElement(name = "CustomAttribute")
        protected List<CustomAttribute> customAttribute;
        // This is a boxed Boolean, and null means the element was absent. isHold() returns it
        // unchanged, so using it directly in a condition throws NullPointerException when it is
        // null; Boolean.TRUE.equals(isHold()) avoids that.
        @XmlElement(name = "Hold")
        protected Boolean hold;
        // @XmlSchemaType(name = "string") on these enum fields only shapes a derived schema; the
        // XML text comes from each enum's @XmlEnumValue.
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
         * Gets the value of the etd property.
         * 
         * @return
         *     possible object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public XMLGregorianCalendar getETD() {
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
            // The list is created lazily so this getter never returns null. There is no setter, so
            // replace the contents with clear() and addAll() on the returned list.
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
            // This uses the same lazy creation as getAdditionalAttribute. An empty list marshals
            // to no CommodityCode elements at all.
            if (commodityCode == null) {
                commodityCode = new ArrayList<CommodityCodeEnum>();
            }
            return this.commodityCode;
        }

        /**
         * Gets the value of the imdgCode property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getIMDGCode() {
            return imdgCode;
        }

        /**
         * Sets the value of the imdgCode property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setIMDGCode(String value) {
            this.imdgCode = value;
        }

        /**
         * Gets the value of the positionDeviation property.
         * 
         * @return
         *     possible object is
         *     {@link Coordinate }
         *     
         */
        public Coordinate getPositionDeviation() {
            return positionDeviation;
        }

        /**
         * Sets the value of the positionDeviation property.
         * 
         * @param value
         *     allowed object is
         *     {@link Coordinate }
         *     
         */
        public void setPositionDeviation(Coordinate value) {
            this.positionDeviation = value;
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
            // This uses the same lazy creation as the other list getters. The items are
            // CustomAttribute objects, and each one becomes its own CustomAttribute element.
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
            // This may return null; see the note on the hold field before unboxing it.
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
