package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JobID is written before CHEID. propOrder must list both mapped fields, or the JAXB context fails
 * to build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "jobID",
    "cheid"
})
@XmlRootElement(name = "CancelJobRequest", namespace = "kalmar.com/TOS/messages")
public class CancelJobRequest extends Request implements Serializable {

    private final static long serialVersionUID = 1L;
    // Required only in the schema; unmarshalling a message that lacks either element leaves that
    // field null.
    @XmlElement(name = "JobID", required = true)
    protected JobID jobID;
    @XmlElement(name = "CHEID", required = true)
    protected String cheid;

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
        // Field access binds cheid directly, so the getter's name has no bearing on the XML.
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

}
