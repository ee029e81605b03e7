package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Named type in the types namespace, so it can sit under other elements. The child order is
 * ContainerGUID, then ContainerID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerIdentification", namespace = "kalmar.com/common/types", propOrder = {
    "containerGUID",
    "containerID"
})
public class ContainerIdentification
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // The schema requires the GUID but leaves the ISO ID optional. A null here is still accepted
    // by the setter and then omitted from the output.
    @XmlElement(name = "ContainerGUID", required = true)
    protected ContainerGUID containerGUID;
    // Optional. A null value leaves the ContainerID element out.
    @XmlElement(name = "ContainerID")
    protected ContainerID containerID;

    /**
     * Gets the value of the containerGUID property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerGUID }
     *     
     */
    public ContainerGUID getContainerGUID() {
        return containerGUID;
    }

    /**
     * Sets the value of the containerGUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerGUID }
     *     
     */
    public void setContainerGUID(ContainerGUID value) {
        this.containerGUID = value;
    }

    /**
     * Gets the value of the containerID property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerID }
     *     
     */
    public ContainerID getContainerID() {
        return containerID;
    }

    /**
     * Sets the value of the containerID property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerID }
     *     
     */
    public void setContainerID(ContainerID value) {
        this.containerID = value;
    }

}
