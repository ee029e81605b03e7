package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Root response whose only child is the required Status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "status"
})
@XmlRootElement(name = "ContainerMoveRefinementResponse", namespace = "kalmar.com/TOS/messages")
public class ContainerMoveRefinementResponse
    extends Response
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // The setter accepts null, and JAXB then omits Status. A reader of such a response gets null
    // from getStatus rather than SUCCESS or FAILURE.
    @XmlElement(name = "Status", required = true)
    @XmlSchemaType(name = "string")
    protected ContainerMoveRefinementStatusEnum status;

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerMoveRefinementStatusEnum }
     *     
     */
    public ContainerMoveRefinementStatusEnum getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerMoveRefinementStatusEnum }
     *     
     */
    public void setStatus(ContainerMoveRefinementStatusEnum value) {
        this.status = value;
    }

}
