package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransferPointLane complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TransferPointLane">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}TransferPointBase">
 *       &lt;sequence>
 *         &lt;element name="AreaID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="LaneID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferPointLane", namespace = "kalmar.com/common/types", propOrder = {
    "areaID",
    "laneID"
})
public class TransferPointLane
    extends TransferPointBase implements Serializable {

    private final static long serialVersionUID = 1L;
    // Same AreaID and LaneID as TransferPointBay but without BayID. Both extend TransferPointBase,
    // so the two are told apart only by their xsi:type.
    @XmlElement(name = "AreaID", required = true)
    protected String areaID;
    // Required by the schema but not checked on set. A null here is dropped from the output rather
    // than raising an error.
    @XmlElement(name = "LaneID", required = true)
    protected String laneID;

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
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLaneID() {
        return laneID;
    }

    /**
     * Sets the value of the laneID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLaneID(String value) {
        this.laneID = value;
    }

}
