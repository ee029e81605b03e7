package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}Event">
 *       &lt;sequence>
 *         &lt;element name="JobStatus" type="{kalmar.com/TOS/job/types}JobStatusBase"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "jobStatus"
})
@XmlRootElement(name = "JobEvent", namespace = "kalmar.com/TOS/messages")
public class JobEvent
    extends Event
    implements Serializable
{

    // This is the root element JobEvent. It inherits the required Timestamp attribute from Event,
    // so valid output needs both the timestamp and the job status set.
    private final static long serialVersionUID = 1L;
    // The field is typed as the abstract JobStatusBase. The actual JobStatus, JobStatusInterrupted
    // or JobStatusRejected is identified by xsi:type.
    @XmlElement(name = "JobStatus", required = true)
    protected JobStatusBase jobStatus;

    /**
     * Gets the value of the jobStatus property.
     *
     * @return
     *     possible object is
     *     {@link JobStatusBase }
     *
     */
    public JobStatusBase getJobStatus() {
        return jobStatus;
    }

    /**
     * Sets the value of the jobStatus property.
     *
     * @param value
     *     allowed object is
     *     {@link JobStatusBase }
     *
     */
    public void setJobStatus(JobStatusBase value) {
        this.jobStatus = value;
    }

}
