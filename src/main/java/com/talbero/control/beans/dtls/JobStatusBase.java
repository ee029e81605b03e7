package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobStatusBase complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="JobStatusBase">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="JobID" type="{kalmar.com/TOS/job/types}JobID"/>
 *         &lt;element name="CHEID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobStatusBase", namespace = "kalmar.com/TOS/job/types", propOrder = {
    "jobID",
    "cheid"
})
@XmlSeeAlso({
    // This class is abstract and never instantiated. XML of this type needs xsi:type naming one of
    // the listed subclasses, and a new status subclass must be added to this list to be bound.
    JobStatus.class,
    JobStatusInterrupted.class,
    JobStatusRejected.class
})
public abstract class JobStatusBase
    implements Serializable {

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "JobID", required = true)
    protected JobID jobID;
    // The field is lowercase cheid to match its propOrder entry, while the accessors use CHEID.
    // Renaming the field means updating propOrder as well.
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
