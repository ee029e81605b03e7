/*
 * Response bean wrapping one CHEStatus, the same type carried by CHEStatusEvent, so one code path
 * can read a CHE's state from either message.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response to a CHEStatusRequest, carrying the state of the CHE.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cheStatus"
})
@XmlRootElement(name = "CHEStatusResponse", namespace = "kalmar.com/SN4/messages")
public class CHEStatusResponse extends Response implements Serializable {

    private static final long serialVersionUID = 1L;

    // Unqualified child element under the namespaced root; setCHEStatus stores the given reference
    // without a copy or null check.
    @XmlElement(name = "CHEStatus", namespace = "", required = true)
    protected CHEStatus cheStatus;

    /**
     * Gets the state of the CHE.
     *
     * @return the state of the CHE, or null when not set
     */
    public CHEStatus getCHEStatus() {
        return cheStatus;
    }

    /**
     * Sets the state of the CHE.
     *
     * @param inValue the state of the CHE
     */
    public void setCHEStatus(final CHEStatus inValue) {
        cheStatus = inValue;
    }

}
