package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Detailed error information for a container move-based error
 * 
 * <p>Java class for ErrorContainerMove complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorContainerMove", namespace = "kalmar.com/TOS/move/types", propOrder = {
    "reasonCode"
})
public class ErrorContainerMove
    extends ErrorBase
    implements Serializable
{

    // Same shape as ErrorContainer, but it lives in the move types namespace and uses
    // ContainerMoveErrorEnum. A ReasonCode element therefore has a different type depending on the
    // subclass.
    private final static long serialVersionUID = 1L;
    // Required by the schema; the setter does not check for null.
    @XmlElement(name = "ReasonCode", required = true)
    @XmlSchemaType(name = "string")
    protected ContainerMoveErrorEnum reasonCode;

    /**
     * Gets the value of the reasonCode property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerMoveErrorEnum }
     *     
     */
    public ContainerMoveErrorEnum getReasonCode() {
        return reasonCode;
    }

    /**
     * Sets the value of the reasonCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerMoveErrorEnum }
     *     
     */
    public void setReasonCode(ContainerMoveErrorEnum value) {
        this.reasonCode = value;
    }

}
