package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type bound only as the ContainerLocationRequest root element in the TOS messages
 * namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerID"
})
@XmlRootElement(name = "ContainerLocationRequest", namespace = "kalmar.com/TOS/messages")
public class ContainerLocationRequest
    extends Request
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Declared as the abstract base, so it holds either a ContainerGUID or a ContainerID. The
    // xsi:type written on the element tells the two apart.
    @XmlElement(name = "ContainerID", required = true)
    protected ContainerIDBase containerID;

    /**
     * Gets the value of the containerID property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerIDBase }
     *     
     */
    public ContainerIDBase getContainerID() {
        return containerID;
    }

    /**
     * Sets the value of the containerID property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerIDBase }
     *     
     */
    public void setContainerID(ContainerIDBase value) {
        this.containerID = value;
    }

}
