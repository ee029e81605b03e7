package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Detailed error information for a container-based error
 * 
 * <p>Java class for ErrorContainer complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorContainer", namespace = "kalmar.com/common/types", propOrder = {
    "reasonCode"
})
public class ErrorContainer
    extends ErrorBase
    implements Serializable
{

    // Carries a single reason code for a container-level error.
    private final static long serialVersionUID = 1L;
    // Written as the enum's XML text. It is required by the schema, but the setter accepts null.
    @XmlElement(name = "ReasonCode", required = true)
    @XmlSchemaType(name = "string")
    protected ContainerErrorEnum reasonCode;

    /**
     * Gets the value of the reasonCode property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerErrorEnum }
     *     
     */
    public ContainerErrorEnum getReasonCode() {
        return reasonCode;
    }

    /**
     * Sets the value of the reasonCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerErrorEnum }
     *     
     */
    public void setReasonCode(ContainerErrorEnum value) {
        this.reasonCode = value;
    }

}
