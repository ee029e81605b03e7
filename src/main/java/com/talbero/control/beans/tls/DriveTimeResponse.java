/*
 * JAXB root bean for the drive-time answer: one root element in the messages namespace holding
 * repeated DriveTimeResult children in list order. It adds only the result list to what Response
 * carries.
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
 * Answer of the TLS to a DriveTimeRequest: one result per query.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "driveTimeResult"
})
@XmlRootElement(name = "DriveTimeResponse", namespace = "kalmar.com/SN4/messages")
public class DriveTimeResponse extends Response implements Serializable {

    private static final long serialVersionUID = 1L;

    // Each DriveTimeResult child is unqualified under the qualified root. With no setter, results
    // are added through getDriveTimeResult().
    @XmlElement(name = "DriveTimeResult", namespace = "")
    protected List<DriveTimeResult> driveTimeResult;

    /**
     * Gets the live list of results; changes to it change this bean.
     *
     * @return the list, never null
     */
    public List<DriveTimeResult> getDriveTimeResult() {
        // The list is created on first access, so an answer without results yields an empty list
        // rather than null, and marshalling an empty list writes no result elements.
        if (driveTimeResult == null) {
            driveTimeResult = new ArrayList<DriveTimeResult>();
        }
        return driveTimeResult;
    }

}
