package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FixedStack complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="FixedStack">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}StackBase">
 *       &lt;sequence>
 *         &lt;element name="AreaID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="LaneID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="BayID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FixedStack", namespace = "kalmar.com/common/types", propOrder = {
    "areaID",
    "laneID",
    "bayID"
})
public class FixedStack
    extends StackBase
    implements Serializable {

    // This type extends StackBase with three required elements that locate one stack: area, lane
    // and bay. FixedLane carries only the first two.
    private final static long serialVersionUID = 1L;
    // Output order is fixed by propOrder as AreaID, LaneID, BayID, whatever the field order here.
    // Every mapped field must appear in propOrder exactly once.
    @XmlElement(name = "AreaID", required = true)
    protected String areaID;
    @XmlElement(name = "LaneID", required = true)
    protected String laneID;
    // BayID is required only in the schema. A null bayID is left out of the XML, not rejected.
    @XmlElement(name = "BayID", required = true)
    protected String bayID;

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

    /**
     * Gets the value of the bayID property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getBayID() {
        return bayID;
    }

    /**
     * Sets the value of the bayID property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setBayID(String value) {
        this.bayID = value;
    }

}
