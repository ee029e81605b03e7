package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobStatusRejected complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="JobStatusRejected">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/job/types}JobStatusBase">
 *       &lt;sequence>
 *         &lt;element name="ReasonCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobStatusRejected", namespace = "kalmar.com/TOS/job/types", propOrder = {
    "reasonCode"
})
public class JobStatusRejected
    extends JobStatusBase
    implements Serializable
{

    // This has the same shape as JobStatusInterrupted. The two differ only in type name and reason
    // enum.
    private final static long serialVersionUID = 1L;
    // Text such as StackBlocked is read through JobRejectionReasonEnum.
    // WaitingAccessToTransferArea belongs only to the interruption reasons.
    @XmlElement(name = "ReasonCode", required = true)
    @XmlSchemaType(name = "string")
    protected JobRejectionReasonEnum reasonCode;

    /**
     * Gets the value of the reasonCode property.
     *
     * @return
     *     possible object is
     *     {@link JobRejectionReasonEnum }
     *
     */
    public JobRejectionReasonEnum getReasonCode() {
        return reasonCode;
    }

    /**
     * Sets the value of the reasonCode property.
     *
     * @param value
     *     allowed object is
     *     {@link JobRejectionReasonEnum }
     *
     */
    public void setReasonCode(JobRejectionReasonEnum value) {
        this.reasonCode = value;
    }

}
