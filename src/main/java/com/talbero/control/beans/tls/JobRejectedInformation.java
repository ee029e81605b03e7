/*
 * Adds a rejection reason, held as a JobRejectionReasonEnum, to the job fields inherited from
 * JobInformationBase.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Information that a job was rejected, with the reason.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobRejectedInformation", namespace = "kalmar.com/SN4/types", propOrder = {
    "reasonCode"
})
public class JobRejectedInformation extends JobInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // The required flag governs the generated schema; when JAXB unmarshals without schema
    // validation, a missing ReasonCode still leaves the field null, so callers check for null
    // before switching on it.
    @XmlElement(name = "ReasonCode", required = true)
    @XmlSchemaType(name = "string")
    protected JobRejectionReasonEnum reasonCode;

    /**
     * Gets the reason of the rejection.
     *
     * @return the reason of the rejection, or null when not set
     */
    public JobRejectionReasonEnum getReasonCode() {
        return reasonCode;
    }

    /**
     * Sets the reason of the rejection.
     *
     * @param inValue the reason of the rejection
     */
    public void setReasonCode(final JobRejectionReasonEnum inValue) {
        reasonCode = inValue;
    }

}
