/*
 * Gives one concrete form of ContainerIdentificationBase, holding two optional elements,
 * ContainerID then ContainerName, each of its own type. Since both may be null, an instance with
 * neither set marshals as an element with no children.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Identification of a container as the TLS reports it: its ID and its name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportingContainerIdentification", namespace = "kalmar.com/SN4/types", propOrder = {
    "containerID",
    "containerName"
})
public class ReportingContainerIdentification extends ContainerIdentificationBase implements Serializable {

    // Java serialization version for this identification type.
    private static final long serialVersionUID = 1L;

    // Optional: null omits the element when marshalling, and an absent element leaves the field
    // null on reading.
    @XmlElement(name = "ContainerID")
    protected ContainerID containerID;
    // Bound by field like ContainerID, so JAXB does not go through the setters.
    @XmlElement(name = "ContainerName")
    protected ContainerName containerName;

    /**
     * Gets the ID of the container.
     *
     * @return the ID of the container, or null when not set
     */
    public ContainerID getContainerID() {
        return containerID;
    }

    /**
     * Sets the ID of the container.
     *
     * @param inValue the ID of the container, null to leave it out
     */
    public void setContainerID(final ContainerID inValue) {
        containerID = inValue;
    }

    /**
     * Gets the name of the container.
     *
     * @return the name of the container, or null when not set
     */
    public ContainerName getContainerName() {
        return containerName;
    }

    /**
     * Sets the name of the container.
     *
     * @param inValue the name of the container, null to leave it out
     */
    public void setContainerName(final ContainerName inValue) {
        containerName = inValue;
    }

}
