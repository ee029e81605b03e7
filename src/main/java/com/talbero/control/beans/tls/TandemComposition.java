/*
 * Pairs two containers, each with its own location, as one tandem container value. JAXB fills and
 * writes the four fields directly in propOrder order, so unmarshalled instances are complete
 * although Java callers can only read them.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Two containers handled together as a tandem, each with its location.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TandemComposition", namespace = "kalmar.com/SN4/types", propOrder = {
    "container1",
    "container1Location",
    "container2",
    "container2Location"
})
public class TandemComposition extends ContainerInformationBase implements Serializable {

    // Stream identifier for Java serialization. Change it when the fields change incompatibly.
    private static final long serialVersionUID = 1L;

    // Container1 and Container1Location belong together by position in the XML, so both pairs must
    // keep this order.
    @XmlElement(name = "Container1", required = true)
    protected Container container1;
    // Declared as the abstract PositionBase, so the concrete subclass held here decides the
    // position type written to XML.
    @XmlElement(name = "Container1Location", required = true)
    protected PositionBase container1Location;
    @XmlElement(name = "Container2", required = true)
    protected Container container2;
    @XmlElement(name = "Container2Location", required = true)
    protected PositionBase container2Location;

    /**
     * Gets the first container.
     *
     * @return the first container, or null when not set
     */
    public Container getContainer1() {
        return container1;
    }

    /**
     * Gets the location of the first container.
     *
     * @return the location of the first container, or null when not set
     */
    public PositionBase getContainer1Location() {
        return container1Location;
    }

    /**
     * Gets the second container.
     *
     * @return the second container, or null when not set
     */
    public Container getContainer2() {
        return container2;
    }

    /**
     * Gets the location of the second container.
     *
     * @return the location of the second container, or null when not set
     */
    public PositionBase getContainer2Location() {
        return container2Location;
    }

}
