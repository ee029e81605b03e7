/*
 * Carries the values for one container set down under a QC as part of a quad: its identification,
 * load information and door direction, the identifications of its twin and tandem partners, and
 * the direction in which each partner stands from it. JAXB binds the fields directly and writes
 * the seven elements in propOrder order. Changing the field order leaves the XML unchanged, but
 * editing propOrder does change it, and every field must stay listed there. No rule links the
 * values, so a caller must fill the required ones before marshalling.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Target under a QC where one container is set down to be loaded as part of a quad: the
 * container, its load information and door direction, its twin and tandem containers and where
 * they stand relative to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleQuadBuildQCLoadTarget", namespace = "kalmar.com/SN4/types", propOrder = {
    "containerID",
    "containerLoadInformation",
    "doorOrientation",
    "twinContainerID",
    "twinRelativePosition",
    "tandemContainerID",
    "tandemRelativePosition"
})
public class SingleQuadBuildQCLoadTarget extends QCTarget implements Serializable {

    // Stream identifier for Java serialization. Keep it when changes are compatible, and change it
    // when fields are removed or retyped.
    private static final long serialVersionUID = 1L;

    // Marked mandatory only in the mapped schema. A null value is not rejected by this class.
    @XmlElement(name = "ContainerID", required = true)
    protected ContainerIdentificationBase containerID;
    @XmlElement(name = "ContainerLoadInformation", required = true)
    protected ContainerQCLoadInformation containerLoadInformation;
    // Optional. When it is null, the DoorOrientation element is left out, and the twin elements
    // follow ContainerLoadInformation directly.
    @XmlElement(name = "DoorOrientation")
    protected CardinalDirectionEnum doorOrientation;
    // The twin is named only by its identification, with no load information of its own. Its place
    // relative to this container comes from twinRelativePosition.
    @XmlElement(name = "TwinContainerID", required = true)
    protected ContainerIdentificationBase twinContainerID;
    // Direction from this container to the twin. It is optional, so a quad target may name the
    // twin without saying where it stands.
    @XmlElement(name = "TwinRelativePosition")
    protected CardinalDirectionEnum twinRelativePosition;
    // Required like the twin identification, so the schema always expects both partners of the
    // quad to be named, even though their two positions are optional.
    @XmlElement(name = "TandemContainerID", required = true)
    protected ContainerIdentificationBase tandemContainerID;
    // Optional, and the last element written. When it is null, the XML ends with
    // TandemContainerID.
    @XmlElement(name = "TandemRelativePosition")
    protected CardinalDirectionEnum tandemRelativePosition;

    /**
     * Gets the identification of the container.
     *
     * @return the identification of the container, or null when not set
     */
    public ContainerIdentificationBase getContainerID() {
        // Returns the stored reference itself, so changes made to the returned object show up in
        // this target.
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

    /**
     * Gets the identification of the twin container.
     *
     * @return the identification of the twin container, or null when not set
     */
    public ContainerIdentificationBase getTwinContainerID() {
        // As with the other getters, this gives back exactly what was set or unmarshalled, with no
        // copy and no default.
        return twinContainerID;
    }

    /**
     * Sets the identification of the twin container.
     *
     * @param inValue the identification of the twin container
     */
    public void setTwinContainerID(final ContainerIdentificationBase inValue) {
        twinContainerID = inValue;
    }

    /**
     * Gets the direction of the twin container as seen from this one.
     *
     * @return the direction of the twin container as seen from this one, or null when not set
     */
    public CardinalDirectionEnum getTwinRelativePosition() {
        return twinRelativePosition;
    }

    /**
     * Sets the direction of the twin container as seen from this one.
     *
     * @param inValue the direction of the twin container as seen from this one, null to leave it out
     */
    public void setTwinRelativePosition(final CardinalDirectionEnum inValue) {
        twinRelativePosition = inValue;
    }

    /**
     * Gets the identification of the tandem container.
     *
     * @return the identification of the tandem container, or null when not set
     */
    public ContainerIdentificationBase getTandemContainerID() {
        return tandemContainerID;
    }

    /**
     * Sets the identification of the tandem container.
     *
     * @param inValue the identification of the tandem container
     */
    public void setTandemContainerID(final ContainerIdentificationBase inValue) {
        tandemContainerID = inValue;
    }

    /**
     * Gets the direction of the tandem container as seen from this one.
     *
     * @return the direction of the tandem container as seen from this one, or null when not set
     */
    public CardinalDirectionEnum getTandemRelativePosition() {
        return tandemRelativePosition;
    }

    /**
     * Sets the direction of the tandem container as seen from this one.
     *
     * @param inValue the direction of the tandem container as seen from this one, null to leave it out
     */
    public void setTandemRelativePosition(final CardinalDirectionEnum inValue) {
        tandemRelativePosition = inValue;
    }

}
