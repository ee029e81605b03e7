package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the wire order as JobID, CHEID, JobStep. It must name every mapped field, or
 * building the JAXB context fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "jobID",
    "cheid",
    "jobStep"
})
@XmlRootElement(name = "AddJobRequest", namespace = "kalmar.com/TOS/messages")
public class AddJobRequest extends Request implements Serializable {

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "JobID", required = true)
    protected JobID jobID;
    // The accessors are named getCHEID and setCHEID, but with field access the XML name comes only
    // from this annotation.
    @XmlElement(name = "CHEID", required = true)
    protected String cheid;
    // The schema expects one or more steps. An empty list writes no JobStep element at all, and
    // JAXB does not reject that.
    @XmlElement(name = "JobStep", required = true)
    protected List<JobStep> jobStep;

    /**
     * Gets the value of the jobID property.
     * 
     * @return
     *     possible object is
     *     {@link JobID }
     *     
     */
    public JobID getJobID() {
        return jobID;
    }

    /**
     * Sets the value of the jobID property.
     * 
     * @param value
     *     allowed object is
     *     {@link JobID }
     *     
     */
    public void setJobID(JobID value) {
        this.jobID = value;
    }

    /**
     * Gets the value of the cheid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCHEID() {
        return cheid;
    }

    /**
     * Sets the value of the cheid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCHEID(String value) {
        this.cheid = value;
    }

    /**
     * Gets the value of the jobStep property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the jobStep property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getJobStep().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JobStep }
     * 
     * 
     */
    public List<JobStep> getJobStep() {
        // The list is created on first access, because unmarshalling leaves it null when no
        // JobStep element arrives. Read it through this getter, never through the field.
        if (jobStep == null) {
            jobStep = new ArrayList<JobStep>();
        }
        return this.jobStep;
    }

}
