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
 *     &lt;extension base="{kalmar.com/common/messages}Request">
 *       &lt;sequence>
 *         &lt;element name="JobID" type="{kalmar.com/TOS/job/types}JobID"/>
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
    "jobID"
})
@XmlRootElement(name = "JobStatusRequest", namespace = "kalmar.com/TOS/messages")
public class JobStatusRequest
    extends Request
    implements Serializable
{

    // This is the root element JobStatusRequest extending Request. The only content it adds is the
    // job being asked about.
    private final static long serialVersionUID = 1L;
    // This carries the whole JobID, so the JobVersion attribute is sent along with the identifier
    // text.
    @XmlElement(name = "JobID", required = true)
    protected JobID jobID;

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

}
