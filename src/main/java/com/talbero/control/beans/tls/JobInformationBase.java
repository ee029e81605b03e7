/*
 * Abstract JAXB base holding what every job report shares: the job identification and the CHE ID.
 * JAXB writes these base elements before the elements a subclass adds, so every report starts with
 * JobID and CHEID.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the information on a job that a JobEvent carries: the job and its CHE.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobInformationBase", namespace = "kalmar.com/SN4/types", propOrder = {
    "jobID",
    "cheid"
})
@XmlSeeAlso({
    // Registers the four job-report kinds, so a JobEvent's base-typed field can be marshalled and
    // read back as the concrete subclass via xsi:type.
    JobInformation.class,
    JobInformationTargetLocked.class,
    JobInterruptedInformation.class,
    JobRejectedInformation.class
})
public abstract class JobInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Carries the whole JobIdentification, so the update counter travels with the job ID in every
    // report.
    @XmlElement(name = "JobID", required = true)
    protected JobIdentification jobID;
    // A plain string, passed through unchanged, and left out of the XML when null.
    @XmlElement(name = "CHEID", required = true)
    protected String cheid;

    /**
     * Gets the identification of the job.
     *
     * @return the identification of the job, or null when not set
     */
    public JobIdentification getJobID() {
        return jobID;
    }

    /**
     * Sets the identification of the job.
     *
     * @param inValue the identification of the job
     */
    public void setJobID(final JobIdentification inValue) {
        jobID = inValue;
    }

    /**
     * Gets the ID of the CHE.
     *
     * @return the ID of the CHE, or null when not set
     */
    public String getCHEID() {
        return cheid;
    }

    /**
     * Sets the ID of the CHE.
     *
     * @param inValue the ID of the CHE
     */
    public void setCHEID(final String inValue) {
        cheid = inValue;
    }

}
