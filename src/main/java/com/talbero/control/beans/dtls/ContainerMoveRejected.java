package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Move status subtype for a rejected move. Its reason uses ContainerMoveRejectedEnum, which is
 * separate from ContainerMoveInterruptedEnum.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerMoveRejected", namespace = "kalmar.com/TOS/move/types", propOrder = {
    "reasonCode"
})
public class ContainerMoveRejected
    extends ContainerMoveStatusBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Required by the schema, but the setter accepts null, and the element is then left out when
    // marshalling.
    @XmlElement(name = "ReasonCode", required = true)
    @XmlSchemaType(name = "string")
    protected ContainerMoveRejectedEnum reasonCode;

    /**
     * Gets the value of the reasonCode property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerMoveRejectedEnum }
     *     
     */
    public ContainerMoveRejectedEnum getReasonCode() {
        return reasonCode;
    }

    /**
     * Sets the value of the reasonCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerMoveRejectedEnum }
     *     
     */
    public void setReasonCode(ContainerMoveRejectedEnum value) {
        this.reasonCode = value;
    }

}
