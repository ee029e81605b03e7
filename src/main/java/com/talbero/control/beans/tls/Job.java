/*
 * JAXB bean for a CHE job, written as ID, CHEID and JobSteps elements in that order. The ID is a
 * JobIdentification carrying the job text and an update counter. The steps sit in a nested
 * JobSteps wrapper that holds the repeated JobStep elements. The accessors pass references through
 * unchanged, so adding to the list of a JobSteps already set on a job changes that job.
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
 * A job for one CHE: its identification, the CHE and the ordered job steps.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Job", namespace = "kalmar.com/SN4/types", propOrder = {
    "id",
    "cheid",
    "jobSteps"
})
public class Job implements Serializable {

    private static final long serialVersionUID = 1L;

    // Holds the full JobIdentification, so the update counter is written together with the job ID.
    @XmlElement(name = "ID", required = true)
    protected JobIdentification id;
    @XmlElement(name = "CHEID", required = true)
    protected String cheid;
    // A wrapper object rather than a list, so the XML has one JobSteps element around the JobStep
    // children. Unlike the list inside it, this field is not created lazily, so getJobSteps()
    // returns null until it is set or unmarshalled.
    @XmlElement(name = "JobSteps", required = true)
    protected Job.JobSteps jobSteps;

    /**
     * Gets the identification of the job.
     *
     * @return the identification of the job, or null when not set
     */
    public JobIdentification getID() {
        return id;
    }

    /**
     * Sets the identification of the job.
     *
     * @param inValue the identification of the job
     */
    public void setID(final JobIdentification inValue) {
        id = inValue;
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

    /**
     * Gets the job steps.
     *
     * @return the job steps, or null when not set
     */
    public Job.JobSteps getJobSteps() {
        return jobSteps;
    }

    /**
     * Sets the job steps.
     *
     * @param inValue the job steps
     */
    public void setJobSteps(final Job.JobSteps inValue) {
        jobSteps = inValue;
    }

    /**
     * The ordered job steps of a job.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "jobStep"
    })
    public static class JobSteps implements Serializable {

        private static final long serialVersionUID = 1L;

        // The list order is the XML order, so the first entry becomes the first JobStep element.
        // The element is required in the schema, yet an empty list writes no JobStep at all.
        @XmlElement(name = "JobStep", required = true)
        protected List<JobStep> jobStep;

        /**
         * Gets the live list of job steps; changes to it change this bean.
         *
         * @return the list, never null
         */
        public List<JobStep> getJobStep() {
            // Created on first access, so both a new wrapper and one unmarshalled without JobStep
            // children give an empty list. Steps are added here, since there is no setter.
            if (jobStep == null) {
                jobStep = new ArrayList<JobStep>();
            }
            return jobStep;
        }

    }

}
