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
 *     &lt;extension base="{kalmar.com/common/messages}Response">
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
@XmlRootElement(name = "JobResponse", namespace = "kalmar.com/TOS/messages")
public class JobResponse
    extends Response
    implements Serializable
{

    // This is the root element JobResponse extending Response. Its only added content is the
    // required JobStatus element.
    private final static long serialVersionUID = 1L;
    // The declared type is abstract, so unmarshalling picks JobStatus, JobStatusInterrupted or
    // JobStatusRejected from xsi:type. A null status is left out on output.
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
