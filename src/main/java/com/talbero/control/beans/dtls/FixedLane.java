package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FixedLane complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="FixedLane">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}StackBase">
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
@XmlType(name = "FixedLane", namespace = "kalmar.com/common/types", propOrder = {
    "areaID",
    "laneID"
})
public class FixedLane
    extends StackBase
    implements Serializable {

    // This type has the same AreaID and LaneID elements as FixedStack but no BayID. Only the XML
    // type name tells a lane apart from a single stack.
    private final static long serialVersionUID = 1L;
    // propOrder names these Java fields, not the XML element names. Renaming a field without
    // updating propOrder makes context creation fail. Output is always AreaID, then LaneID.
    @XmlElement(name = "AreaID", required = true)
    protected String areaID;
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
