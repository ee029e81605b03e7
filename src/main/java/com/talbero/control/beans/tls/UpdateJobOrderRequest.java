/*
 * Builds a job update message as a root element in the messages namespace, with unqualified child
 * elements because each one sets an empty namespace. It holds the job identification, a CHE ID
 * string, and a nested UpdateJobSteps wrapper that owns the list of step changes. A caller sets or
 * creates the wrapper, attaches it with setUpdateJobSteps, and then adds entries through
 * getJobStep. The wrapper is written as one UpdateJobSteps element that contains one JobStep
 * element per entry.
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
 * Request to the TLS to change a job it already has: the identification of the job, its CHE
 * and the changes to its steps.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "id",
    "cheid",
    "updateJobSteps"
})
@XmlRootElement(name = "UpdateJobOrderRequest", namespace = "kalmar.com/SN4/messages")
public class UpdateJobOrderRequest extends Request implements Serializable {

    private static final long serialVersionUID = 1L;

    // The accessor names getID and setID differ from the field name; with field access JAXB
    // ignores the accessors and binds this field.
    @XmlElement(name = "ID", namespace = "", required = true)
    protected JobIdentification id;
    @XmlElement(name = "CHEID", namespace = "", required = true)
    protected String cheid;
    // Starts as null; if it is never set, no UpdateJobSteps element is written at all.
    @XmlElement(name = "UpdateJobSteps", namespace = "", required = true)
    protected UpdateJobOrderRequest.UpdateJobSteps updateJobSteps;

    /**
     * Gets the identification of the job to change.
     *
     * @return the identification of the job, or null when not set
     */
    public JobIdentification getID() {
        return id;
    }

    /**
     * Sets the identification of the job to change.
     *
     * @param inValue the identification of the job
     */
    public void setID(final JobIdentification inValue) {
        id = inValue;
    }

    /**
     * Gets the ID of the CHE of the job.
     *
     * @return the ID of the CHE, or null when not set
     */
    public String getCHEID() {
        return cheid;
    }

    /**
     * Sets the ID of the CHE of the job.
     *
     * @param inValue the ID of the CHE
     */
    public void setCHEID(final String inValue) {
        cheid = inValue;
    }

    /**
     * Gets the changes to the steps of the job.
     *
     * @return the changes to the steps, or null when not set
     */
    public UpdateJobOrderRequest.UpdateJobSteps getUpdateJobSteps() {
        return updateJobSteps;
    }

    /**
     * Sets the changes to the steps of the job.
     *
     * @param inValue the changes to the steps
     */
    public void setUpdateJobSteps(final UpdateJobOrderRequest.UpdateJobSteps inValue) {
        updateJobSteps = inValue;
    }

    /**
     * The changes to the steps of a job, one entry per changed step.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "jobStep"
    })
    public static class UpdateJobSteps implements Serializable {

        private static final long serialVersionUID = 1L;

        // Marked required, yet an empty list yields no JobStep elements.
        @XmlElement(name = "JobStep", namespace = "", required = true)
        protected List<JobStepUpdateInfo> jobStep;

        /**
         * Gets the live list of step changes; changes to it change this bean.
         *
         * @return the list, never null
         */
        public List<JobStepUpdateInfo> getJobStep() {
            // Created on first access, so reading the list also stores it, and every later call
            // returns the same list.
            if (jobStep == null) {
                jobStep = new ArrayList<JobStepUpdateInfo>();
            }
            return jobStep;
        }

    }

}
