/*
 * Names the one container a job step handles and the position where it is handled, in the form
 * JAXB binds to XML with HandlingPosition written before ContainerID. JAXB reads and writes the
 * fields directly, and nothing checks a value.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Target of a step that handles one container: where it is handled and which container it is.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleTarget", namespace = "kalmar.com/SN4/types", propOrder = {
    "handlingPosition",
    "containerID"
})
public class SingleTarget extends TargetBase implements Serializable {

    // Stream identifier for Java serialization. Change it when the fields change incompatibly.
    private static final long serialVersionUID = 1L;

    // Declared as the abstract PositionBase, so the concrete position subclass held here decides
    // which position type appears in the XML.
    @XmlElement(name = "HandlingPosition", required = true)
    protected PositionBase handlingPosition;
    // Required in the mapped schema only. A null value is not rejected here.
    @XmlElement(name = "ContainerID", required = true)
    protected ContainerIdentificationBase containerID;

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

}
