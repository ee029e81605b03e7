/*
 * Pairs one container with its location as a ContainerInformationBase form, written as Container
 * then Location; the getters and setters are for Java use, since JAXB binds the fields directly.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One container handled on its own, with its location.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleContainer", namespace = "kalmar.com/SN4/types", propOrder = {
    "container",
    "location"
})
public class SingleContainer extends ContainerInformationBase implements Serializable {

    // Java serialization version for this single-container type.
    private static final long serialVersionUID = 1L;

    // Both required in the schema only; a null field omits its element.
    @XmlElement(name = "Container", required = true)
    protected Container container;
    // The concrete PositionBase subclass goes out with xsi:type so the reader can rebuild the
    // right class.
    @XmlElement(name = "Location", required = true)
    protected PositionBase location;

    /**
     * Gets the container.
     *
     * @return the container, or null when not set
     */
    public Container getContainer() {
        return container;
    }

    /**
     * Sets the container.
     *
     * @param inValue the container
     */
    public void setContainer(final Container inValue) {
        container = inValue;
    }

    /**
     * Gets the location of the container.
     *
     * @return the location of the container, or null when not set
     */
    public PositionBase getLocation() {
        return location;
    }

    /**
     * Sets the location of the container.
     *
     * @param inValue the location of the container
     */
    public void setLocation(final PositionBase inValue) {
        location = inValue;
    }

}
