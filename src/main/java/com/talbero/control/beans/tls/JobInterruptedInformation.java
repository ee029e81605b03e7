/*
 * Adds an optional interruption reason, held as a JobInterruptionReasonEnum, to the job fields
 * inherited from JobInformationBase.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Information that a job was interrupted, with the reason.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobInterruptedInformation", namespace = "kalmar.com/SN4/types", propOrder = {
    "reasonCode"
})
public class JobInterruptedInformation extends JobInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Not marked required, so a message without a ReasonCode element leaves the field null;
    // XmlSchemaType string gives the element a plain string type in the schema, holding a literal
    // such as NotAllowedToComplete.
    @XmlElement(name = "ReasonCode")
    @XmlSchemaType(name = "string")
    protected JobInterruptionReasonEnum reasonCode;

    /**
     * Gets the reason of the interruption.
     *
     * @return the reason of the interruption, or null when not set
     */
    public JobInterruptionReasonEnum getReasonCode() {
        return reasonCode;
    }

    /**
     * Sets the reason of the interruption.
     *
     * @param inValue the reason of the interruption
     */
    public void setReasonCode(final JobInterruptionReasonEnum inValue) {
        reasonCode = inValue;
    }

}
