package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DynamicTransferPointWithoutLane complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicTransferPointWithoutLane", namespace = "kalmar.com/common/types", propOrder = {
    "areaID",
    "offset"
})
public class DynamicTransferPointWithoutLane
    extends TransferPointBase
    implements Serializable
{

    // Same shape as DynamicTransferPoint without the lane list: only an area and an offset.
    private final static long serialVersionUID = 1L;
    @XmlElement(name = "AreaID", required = true)
    protected String areaID;
    // The primitive long is always written and reads 0 when absent. It is long because unsignedInt
    // reaches 4294967295.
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

}
