package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root response; its CHEStatus follows any fields inherited from Response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cheStatus"
})
@XmlRootElement(name = "CHEStatusResponse", namespace = "kalmar.com/TOS/messages")
public class CHEStatusResponse extends Response implements Serializable {

    private final static long serialVersionUID = 1L;
    // Required in the schema only; a null status marshals as no CHEStatus element.
    @XmlElement(name = "CHEStatus", required = true)
    protected CHEStatus cheStatus;

    /**
     * Gets the value of the cheStatus property.
     * 
     * @return
     *     possible object is
     *     {@link CHEStatus }
     *     
     */
    public CHEStatus getCHEStatus() {
        return cheStatus;
    }

    /**
     * Sets the value of the cheStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link CHEStatus }
     *     
     */
    public void setCHEStatus(CHEStatus value) {
        this.cheStatus = value;
    }

}
