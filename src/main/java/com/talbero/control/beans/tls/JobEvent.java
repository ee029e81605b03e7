/*
 * JAXB root event reporting on one job: a root element in the messages namespace that inherits the
 * Timestamp attribute from Event and holds one unqualified JobInformation child. The child is
 * typed as the abstract JobInformationBase, so the subclass present decides which kind of report
 * it is.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Event by which the TLS reports on a job: its status, a rejection, an interruption or a locked target.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "jobInformation"
})
@XmlRootElement(name = "JobEvent", namespace = "kalmar.com/SN4/messages")
public class JobEvent extends Event implements Serializable {

    private static final long serialVersionUID = 1L;

    // A null is left out on marshalling, which would give an event with only its timestamp.
    @XmlElement(name = "JobInformation", namespace = "", required = true)
    protected JobInformationBase jobInformation;

    /**
     * Gets the information on the job.
     *
     * @return the information on the job, or null when not set
     */
    public JobInformationBase getJobInformation() {
        return jobInformation;
    }

    /**
     * Sets the information on the job.
     *
     * @param inValue the information on the job
     */
    public void setJobInformation(final JobInformationBase inValue) {
        jobInformation = inValue;
    }

}
