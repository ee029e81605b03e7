package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobStatusInterrupted complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="JobStatusInterrupted">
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
@XmlType(name = "JobStatusInterrupted", namespace = "kalmar.com/TOS/job/types", propOrder = {
    "reasonCode"
})
public class JobStatusInterrupted
    extends JobStatusBase
    implements Serializable
{

    // This type adds a required ReasonCode, written after the JobID and CHEID inherited from
    // JobStatusBase.
    private final static long serialVersionUID = 1L;
    // This holds a JobInterruptionReasonEnum, not the JobRejectionReasonEnum used by
    // JobStatusRejected. Both are written as a ReasonCode element, so xsi:type decides which enum
    // the text is read into.
    @XmlElement(name = "ReasonCode", required = true)
    @XmlSchemaType(name = "string")
    protected JobInterruptionReasonEnum reasonCode;

    /**
     * Gets the value of the reasonCode property.
     *
     * @return
     *     possible object is
     *     {@link JobInterruptionReasonEnum }
     *
     */
    public JobInterruptionReasonEnum getReasonCode() {
        return reasonCode;
    }

    /**
     * Sets the value of the reasonCode property.
     *
     * @param value
     *     allowed object is
     *     {@link JobInterruptionReasonEnum }
     *
     */
    public void setReasonCode(JobInterruptionReasonEnum value) {
        this.reasonCode = value;
    }

}
