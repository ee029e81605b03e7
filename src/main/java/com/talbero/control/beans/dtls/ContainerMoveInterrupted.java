package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Move status subtype stating why a move was interrupted. reasonCode is required, yet the setter
 * accepts null, which leaves the element out of the output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerMoveInterrupted", namespace = "kalmar.com/TOS/move/types", propOrder = {
    "reasonCode"
})
public class ContainerMoveInterrupted
    extends ContainerMoveStatusBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Marshalled as a plain schema string using the enum's XmlEnumValue text, not the constant
    // name.
    @XmlElement(name = "ReasonCode", required = true)
    @XmlSchemaType(name = "string")
    protected ContainerMoveInterruptedEnum reasonCode;

    /**
     * Gets the value of the reasonCode property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerMoveInterruptedEnum }
     *     
     */
    public ContainerMoveInterruptedEnum getReasonCode() {
        return reasonCode;
    }

    /**
     * Sets the value of the reasonCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerMoveInterruptedEnum }
     *     
     */
    public void setReasonCode(ContainerMoveInterruptedEnum value) {
        this.reasonCode = value;
    }

}
