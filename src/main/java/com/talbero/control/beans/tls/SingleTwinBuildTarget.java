/*
 * Describes a step that grounds one container so that it forms a twin with another. It names both
 * containers and their handling positions, of which only the twin's position may be left out. JAXB
 * binds the four fields directly and writes them in propOrder order, so the XML content depends on
 * the fields, not on which accessors exist. Nothing checks a value.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Target of a step that grounds one container next to another, so that the two form a twin:
 * the container and its position, and the twin container and its position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleTwinBuildTarget", namespace = "kalmar.com/SN4/types", propOrder = {
    "handlingPosition",
    "containerID",
    "twinContainerID",
    "twinContainerHandlingPosition"
})
public class SingleTwinBuildTarget extends TargetBase implements Serializable {

    // Stream identifier for Java serialization. Change it when the fields change incompatibly.
    private static final long serialVersionUID = 1L;

    // Declared as the abstract PositionBase, so the concrete subclass held here decides the
    // position type written to XML.
    @XmlElement(name = "HandlingPosition", required = true)
    protected PositionBase handlingPosition;
    @XmlElement(name = "ContainerID", required = true)
    protected ContainerIdentificationBase containerID;
    // Required in the mapped schema, unlike the twin's position.
    @XmlElement(name = "TwinContainerID", required = true)
    protected ContainerIdentificationBase twinContainerID;
    // Optional and written last. When it is null, no TwinContainerHandlingPosition element is
    // written.
    @XmlElement(name = "TwinContainerHandlingPosition")
    protected PositionBase twinContainerHandlingPosition;

    /**
     * Gets the position where the container is handled.
     *
     * @return the position where the container is handled, or null when not set
     */
    public PositionBase getHandlingPosition() {
        return handlingPosition;
    }

    /**
     * Sets the position where the container is handled.
     *
     * @param inValue the position where the container is handled
     */
    public void setHandlingPosition(final PositionBase inValue) {
        handlingPosition = inValue;
    }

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
     * Sets the identification of the twin container.
     *
     * @param inValue the identification of the twin container
     */
    public void setTwinContainerID(final ContainerIdentificationBase inValue) {
        twinContainerID = inValue;
    }

    /**
     * Sets the position of the twin container.
     *
     * @param inValue the position of the twin container, null to leave it out
     */
    public void setTwinContainerHandlingPosition(final PositionBase inValue) {
        twinContainerHandlingPosition = inValue;
    }

}
