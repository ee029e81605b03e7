package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for DynamicTransferPoint complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicTransferPoint", namespace = "kalmar.com/common/types", propOrder = {
    "areaID",
    "laneID",
    "offset"
})
public class DynamicTransferPoint
    extends TransferPointBase
    implements Serializable
{

    // Unlike DynamicStack, this type holds a list of lanes, each with its own optional offset.
    private final static long serialVersionUID = 1L;
    @XmlElement(name = "AreaID", required = true)
    protected String areaID;
    // Required by the schema, yet an empty list writes no LaneID element.
    @XmlElement(name = "LaneID", required = true)
    protected List<LaneID> laneID;
    // As in DynamicStack, the primitive long is always written and defaults to 0 when absent.
    @XmlElement(name = "Offset")
    @XmlSchemaType(name = "unsignedInt")
    protected long offset;

    /**
     * Gets the value of the areaID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAreaID() {
        return areaID;
    }

    /**
     * Sets the value of the areaID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAreaID(String value) {
        this.areaID = value;
    }

    /**
     * Gets the value of the laneID property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the laneID property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getLaneID().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DynamicTransferPoint.LaneID }
     * 
     * 
     */
    public List<DynamicTransferPoint.LaneID> getLaneID() {
        // Created on first access, so the getter never returns null. Lanes are written in list
        // order.
        if (laneID == null) {
            laneID = new ArrayList<DynamicTransferPoint.LaneID>();
        }
        return this.laneID;
    }

    /**
     * Gets the value of the offset property.
     * 
     */
    public long getOffset() {
        return offset;
    }

    /**
     * Sets the value of the offset property.
     * 
     */
    public void setOffset(long value) {
        this.offset = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class LaneID
        implements Serializable
    {

        // The lane identifier is the element's text content, and LaneOffset is an optional
        // attribute on it.
        private final static long serialVersionUID = 1L;
        @XmlValue
        protected String value;
        // Integer rather than int, so an absent attribute stays null and is left out when
        // marshalling.
        @XmlAttribute(name = "LaneOffset")
        protected Integer laneOffset;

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
         * Gets the value of the laneOffset property, 0 when it is not set.
         * 
         */
        public int getLaneOffset() {
            // Absent reads as 0, so callers cannot tell an absent attribute from an explicit
            // LaneOffset="0".
            if (laneOffset == null) {
                return  0;
            } else {
                return laneOffset;
            }
        }

        /**
         * Sets the value of the laneOffset property.
         * 
         */
        public void setLaneOffset(Integer value) {
            // Passing null clears the attribute, and getLaneOffset then returns 0.
            this.laneOffset = value;
        }

    }

}
