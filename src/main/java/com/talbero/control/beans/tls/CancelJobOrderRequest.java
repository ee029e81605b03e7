/*
 * Request bean that names a CHE, the kind of cancel as a JobsToCancelEnum and, optionally, one job
 * ID. JAXB writes the three fields as unqualified children in propOrder order under the namespaced
 * root. Nothing in the class links jobID to cancelType, so whoever builds the request has to set
 * the job ID when one specific job is meant.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request that cancels jobs of a CHE; the cancel type tells which ones.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cheid",
    "cancelType",
    "jobID"
})
@XmlRootElement(name = "CancelJobOrderRequest", namespace = "kalmar.com/SN4/messages")
public class CancelJobOrderRequest extends Request implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "CHEID", namespace = "", required = true)
    protected String cheid;
    // Written as its enum literal with schema type string; a null cancelType leaves this required
    // element out of the XML, since the setter does not check it.
    @XmlElement(name = "CancelType", namespace = "", required = true)
    @XmlSchemaType(name = "string")
    protected JobsToCancelEnum cancelType;
    // Unlike CHESequenceEvent and CHEStatus, the job here is a plain String rather than a
    // JobIdentification, so a value from those beans cannot be passed in without conversion.
    @XmlElement(name = "JobID", namespace = "")
    protected String jobID;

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
     * Gets the which jobs to cancel.
     *
     * @return the which jobs to cancel, or null when not set
     */
    public JobsToCancelEnum getCancelType() {
        return cancelType;
    }

    /**
     * Sets the which jobs to cancel.
     *
     * @param inValue the which jobs to cancel
     */
    public void setCancelType(final JobsToCancelEnum inValue) {
        cancelType = inValue;
    }

    /**
     * Gets the ID of the job to cancel, when one specific job is cancelled.
     *
     * @return the ID of the job to cancel, when one specific job is cancelled, or null when not set
     */
    public String getJobID() {
        return jobID;
    }

    /**
     * Sets the ID of the job to cancel, when one specific job is cancelled.
     *
     * @param inValue the ID of the job to cancel, when one specific job is cancelled, null to leave
     *   it out
     */
    public void setJobID(final String inValue) {
        jobID = inValue;
    }

}
