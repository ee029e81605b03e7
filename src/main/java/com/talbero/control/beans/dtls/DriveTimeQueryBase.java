package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Common information for all drive-time queries
 * 
 * <p>Java class for DriveTimeQueryBase complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriveTimeQueryBase", namespace = "kalmar.com/TOS/job/types")
@XmlSeeAlso({
    // Listing both subclasses registers them with the JAXB context, so a field or list typed as
    // the base can unmarshal each entry into its concrete class. A new query kind must be added
    // here as well.
    DriveTimeQCQuery.class,
    DriveTimeQuery.class
})
public abstract class DriveTimeQueryBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // ID and CHEID are attributes rather than child elements, and both are required by the schema.
    // The setters still accept null without checking.
    @XmlAttribute(name = "ID", required = true)
    protected String id;
    @XmlAttribute(name = "CHEID", required = true)
    protected String cheid;

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getID() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setID(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the cheid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCHEID() {
        return cheid;
    }

    /**
     * Sets the value of the cheid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCHEID(String value) {
        this.cheid = value;
    }

}
