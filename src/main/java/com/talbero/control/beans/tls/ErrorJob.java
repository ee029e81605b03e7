/*
 * JAXB error detail carrying one InvalidJobReasonEnum code in a ReasonCode element, for use inside
 * an InvalidRequestResponse.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Error about a job request, with its reason code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorJob", namespace = "kalmar.com/SN4/types", propOrder = {
    "reasonCode"
})
public class ErrorJob extends ErrorBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Marshalled through the constant's XmlEnumValue literal, e.g. WRONG_CONTROL_ENTITY is written
    // as the text WrongControlEntity. A null code leaves the element out.
    @XmlElement(name = "ReasonCode", required = true)
    @XmlSchemaType(name = "string")
    protected InvalidJobReasonEnum reasonCode;

    /**
     * Gets the reason code.
     *
     * @return the reason code, or null when not set
     */
    public InvalidJobReasonEnum getReasonCode() {
        return reasonCode;
    }

    /**
     * Sets the reason code.
     *
     * @param inValue the reason code
     */
    public void setReasonCode(final InvalidJobReasonEnum inValue) {
        reasonCode = inValue;
    }

}
