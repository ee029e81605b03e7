/*
 * JAXB bean for a plain job-status report. It writes the JobID and CHEID inherited from
 * JobInformationBase, followed by one Status element. It is the JobInformationBase subclass used
 * for status updates.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Information on a job: its status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobInformation", namespace = "kalmar.com/SN4/types", propOrder = {
    "status"
})
public class JobInformation extends JobInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Written as the literal of the JobStatusEnum constant. A null status leaves the element out
    // even though the schema marks it required.
    @XmlElement(name = "Status", required = true)
    @XmlSchemaType(name = "string")
    protected JobStatusEnum status;

    /**
     * Gets the status of the job.
     *
     * @return the status of the job, or null when not set
     */
    public JobStatusEnum getStatus() {
        return status;
    }

    /**
     * Sets the status of the job.
     *
     * @param inValue the status of the job
     */
    public void setStatus(final JobStatusEnum inValue) {
        status = inValue;
    }

}
