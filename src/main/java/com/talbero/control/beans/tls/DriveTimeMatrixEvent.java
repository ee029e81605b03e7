/*
 * Sends a drive-time matrix as a root XML element holding any number of entries. JAXB fills the
 * list field directly when reading, and code that builds an event adds entries through the getter,
 * since there is no setter.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Event by which the TLS reports a drive-time matrix on its own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "driveTime"
})
@XmlRootElement(name = "DriveTimeMatrixEvent", namespace = "kalmar.com/SN4/messages")
public class DriveTimeMatrixEvent extends Event implements Serializable {

    private static final long serialVersionUID = 1L;

    // Each entry is its own DriveTime element, with no wrapper around them. A null or empty list
    // writes none.
    @XmlElement(name = "DriveTime", namespace = "")
    protected List<DriveTimeMatrixEntry> driveTime;

    /**
     * Gets the live list of drive-time matrix entries; changes to it change this bean.
     *
     * @return the list, never null
     */
    public List<DriveTimeMatrixEntry> getDriveTime() {
        // Created on first access so that callers can always add to the result. The same list
        // object is then returned on every later call.
        if (driveTime == null) {
            driveTime = new ArrayList<DriveTimeMatrixEntry>();
        }
        return driveTime;
    }

}
