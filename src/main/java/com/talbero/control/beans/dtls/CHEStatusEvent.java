package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root message wrapping one CHEStatus. Fields inherited from Event are marshalled before
 * CHEStatus.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cheStatus"
})
@XmlRootElement(name = "CHEStatusEvent", namespace = "kalmar.com/TOS/messages")
public class CHEStatusEvent extends Event implements Serializable {

    private final static long serialVersionUID = 1L;
    // The same CHEStatus type as in CHEStatusResponse, so both messages carry identical status
    // content.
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
