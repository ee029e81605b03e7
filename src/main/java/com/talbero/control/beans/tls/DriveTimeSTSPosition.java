/*
 * Concrete drive-time position that names a crane only by its STSID string, written as a single
 * STSID element.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Drive-time position at a ship-to-shore crane, named by the crane ID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriveTimeSTSPosition", namespace = "kalmar.com/SN4/types", propOrder = {
    "stsid"
})
public class DriveTimeSTSPosition extends DriveTimePositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Required for the schema only. A null ID is left out on marshalling, which leaves the
    // position without content.
    @XmlElement(name = "STSID", required = true)
    protected String stsid;

    /**
     * Gets the ID of the STS crane.
     *
     * @return the ID of the STS crane, or null when not set
     */
    public String getSTSID() {
        return stsid;
    }

    /**
     * Sets the ID of the STS crane.
     *
     * @param inValue the ID of the STS crane
     */
    public void setSTSID(final String inValue) {
        stsid = inValue;
    }

}
