/*
 * Holds the three values that describe one container to be set down under a QC, for JAXB XML
 * binding and Java serialization: its identification, its load information and an optional door
 * direction. JAXB reads and writes the fields directly, so the accessors serve only Java callers.
 * The XML elements always appear in the propOrder order. Nothing here checks a value, so any field
 * may be null until it is set.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Target under a QC where one container is set down to be loaded: the container, its load
 * information and the direction its door must face.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleQCLoadTarget", namespace = "kalmar.com/SN4/types", propOrder = {
    "containerID",
    "containerLoadInformation",
    "doorOrientation"
})
public class SingleQCLoadTarget extends QCTarget implements Serializable {

    // Fixes the serialization stream identifier so that serialized instances stay readable after
    // compatible edits. Change it when the fields change incompatibly.
    private static final long serialVersionUID = 1L;

    // required = true marks the element as mandatory in the schema this class maps to. No code
    // here rejects a null value, so callers must fill both required fields before marshalling.
    @XmlElement(name = "ContainerID", required = true)
    protected ContainerIdentificationBase containerID;
    // Loaded through the field during unmarshalling, so setContainerLoadInformation is not called
    // then.
    @XmlElement(name = "ContainerLoadInformation", required = true)
    protected ContainerQCLoadInformation containerLoadInformation;
    // Optional element. When it is null, JAXB writes no DoorOrientation element at all.
    @XmlElement(name = "DoorOrientation")
    protected CardinalDirectionEnum doorOrientation;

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
     * Gets the load information of the container.
     *
     * @return the load information of the container, or null when not set
     */
    public ContainerQCLoadInformation getContainerLoadInformation() {
        return containerLoadInformation;
    }

    /**
     * Sets the load information of the container.
     *
     * @param inValue the load information of the container
     */
    public void setContainerLoadInformation(final ContainerQCLoadInformation inValue) {
        containerLoadInformation = inValue;
    }

    /**
     * Gets the direction the door of the container must face.
     *
     * @return the direction the door of the container must face, or null when not set
     */
    public CardinalDirectionEnum getDoorOrientation() {
        return doorOrientation;
    }

    /**
     * Sets the direction the door of the container must face.
     *
     * @param inValue the direction the door of the container must face, null to leave it out
     */
    public void setDoorOrientation(final CardinalDirectionEnum inValue) {
        doorOrientation = inValue;
    }

}
