package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root message with an anonymous type. Field access means JAXB reads and writes the field
 * directly, so the getter and setter play no part in marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerMove"
})
@XmlRootElement(name = "AddContainerMoveRequest", namespace = "kalmar.com/TOS/messages")
public class AddContainerMoveRequest extends Request implements Serializable {

    private final static long serialVersionUID = 1L;
    // Required only in the derived schema. JAXB leaves this null when the element is absent, and
    // writes nothing when it is null.
    @XmlElement(name = "ContainerMove", required = true)
    protected ContainerMove containerMove;

    /**
     * Gets the value of the containerMove property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerMove }
     *     
     */
    public ContainerMove getContainerMove() {
        return containerMove;
    }

    /**
     * Sets the value of the containerMove property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerMove }
     *     
     */
    public void setContainerMove(ContainerMove value) {
        this.containerMove = value;
    }

}
