/*
 * Carries the containers found at a job's target when the TLS reports that target as locked, on
 * top of the job fields inherited from JobInformationBase. Field access means JAXB reads and
 * writes targetContainerID directly, and callers fill it only through the list the getter creates
 * lazily.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Information that the target of a job is locked, with the containers at the target.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobInformationTargetLocked", namespace = "kalmar.com/SN4/types", propOrder = {
    "targetContainerID"
})
public class JobInformationTargetLocked extends JobInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Repeated element: each container becomes one TargetContainerID element, in list order, and a
    // null or empty list writes none.
    @XmlElement(name = "TargetContainerID")
    protected List<ReportingContainerIdentification> targetContainerID;

    /**
     * Gets the live list of containers at the target; changes to it change this bean.
     *
     * @return the list, never null
     */
    public List<ReportingContainerIdentification> getTargetContainerID() {
        // Created on first access so callers can add to the result at once without a null check.
        if (targetContainerID == null) {
            targetContainerID = new ArrayList<ReportingContainerIdentification>();
        }
        return targetContainerID;
    }

}
