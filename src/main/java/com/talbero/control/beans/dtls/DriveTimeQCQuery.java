package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DriveTimeQCQuery complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriveTimeQCQuery", namespace = "kalmar.com/TOS/job/types", propOrder = {
    "qcid"
})
public class DriveTimeQCQuery
    extends DriveTimeQueryBase
    implements Serializable
{

    // One of the two query kinds registered on DriveTimeQueryBase. It adds only the QCID element,
    // alongside the inherited ID and CHEID attributes.
    private final static long serialVersionUID = 1L;
    // Required by the schema; the setter still accepts null.
    @XmlElement(name = "QCID", required = true)
    protected String qcid;

    /**
     * Gets the value of the qcid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQCID() {
        return qcid;
    }

    /**
     * Sets the value of the qcid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQCID(String value) {
        this.qcid = value;
    }

}
