/*
 * Names one container to remove by its identification and, optionally, the location it was at;
 * JAXB writes ContainerID before Location as propOrder sets.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A single container to remove, with its location.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveSingleContainer", namespace = "kalmar.com/SN4/types", propOrder = {
    "containerID",
    "location"
})
public class RemoveSingleContainer extends RemoveContainerInformationBase implements Serializable {

    // Java serialization version; deserializing old instances needs this value unchanged.
    private static final long serialVersionUID = 1L;

    // Required in the schema only; a null value is still marshalled by omitting the element.
    @XmlElement(name = "ContainerID", required = true)
    protected ContainerIdentificationBase containerID;
    // Optional: leaving it null drops the Location element from the message. Its concrete
    // PositionBase subclass is written through xsi:type.
    @XmlElement(name = "Location")
    protected PositionBase location;

    /**
     * Gets the identification of the container.
     *
     * @return the identification of the container, or null when not set
     */
    public ContainerIdentificationBase getContainerID() {
        return containerID;
    }

    /**
     * Sets the identification of the container.
     *
     * @param inValue the identification of the container
     */
    public void setContainerID(final ContainerIdentificationBase inValue) {
        containerID = inValue;
    }

    /**
     * Sets the location of the container.
     *
     * @param inValue the location of the container, null to leave it out
     */
    public void setLocation(final PositionBase inValue) {
        location = inValue;
    }

}
