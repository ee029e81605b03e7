package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransferPointBay complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TransferPointBay">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}TransferPointBase">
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
@XmlType(name = "TransferPointBay", namespace = "kalmar.com/common/types", propOrder = {
    "areaID",
    "laneID",
    "bayID"
})
public class TransferPointBay
    extends TransferPointBase implements Serializable {

    private final static long serialVersionUID = 1L;
    // No namespace is set on these elements, so they take the package default rather than the
    // type's namespace. The propOrder keeps AreaID, LaneID, BayID in the order the schema sequence
    // requires, and renaming a field means updating propOrder.
    @XmlElement(name = "AreaID", required = true)
    protected String areaID;
    @XmlElement(name = "LaneID", required = true)
    protected String laneID;
    // All three are required by the schema, yet the setters accept null. A null element is simply
    // left out, and a validating reader will then reject the document.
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
