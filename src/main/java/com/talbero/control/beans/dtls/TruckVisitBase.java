package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TruckVisitBase complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TruckVisitBase">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="TruckIdentification" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="TruckVisitID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="TagID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TruckVisitBase", namespace = "kalmar.com/TOS/extension", propOrder = {
    "truckIdentification",
    "truckVisitID",
    "tagID"
})
@XmlSeeAlso({
        // Five truck visit events share this base, and registering them lets JAXB resolve each
        // from a TruckVisitBase reference. The class is abstract, so only these subtypes can be
        // instantiated.
        TruckVisitCreated.class,
        TruckVisitImminent.class,
        TruckVisitReadyForOperation.class,
        TruckVisitCompleted.class,
        TruckVisitCancelled.class
})
public abstract class TruckVisitBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Every element names the TOS extension namespace explicitly rather than relying on the
    // package default. The subclasses repeat this for their own elements.
    @XmlElement(name = "TruckIdentification", namespace = "kalmar.com/TOS/extension", required = true)
    protected String truckIdentification;
    @XmlElement(name = "TruckVisitID", namespace = "kalmar.com/TOS/extension", required = true)
    protected String truckVisitID;
    // TagID is optional (minOccurs 0), and null means no TagID element is written.
    // TruckIdentification and TruckVisitID are required, but their setters still accept null.
    @XmlElement(name = "TagID", namespace = "kalmar.com/TOS/extension")
    protected String tagID;

    /**
     * Gets the value of the truckIdentification property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTruckIdentification() {
        return truckIdentification;
    }

    /**
     * Sets the value of the truckIdentification property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTruckIdentification(String value) {
        this.truckIdentification = value;
    }

    /**
     * Gets the value of the truckVisitID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTruckVisitID() {
        return truckVisitID;
    }

    /**
     * Sets the value of the truckVisitID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTruckVisitID(String value) {
        this.truckVisitID = value;
    }

    /**
     * Gets the value of the tagID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTagID() {
        return tagID;
    }

    /**
     * Sets the value of the tagID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTagID(String value) {
        this.tagID = value;
    }

}
