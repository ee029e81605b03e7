/*
 * Pairs two containers, each with its own location, as one twin container value. JAXB binds the
 * four fields directly and writes them in propOrder order. The setters let Java code build an
 * instance before marshalling, and nothing checks that a container and its location are set
 * together.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Two containers handled together as a twin, each with its location.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TwinComposition", namespace = "kalmar.com/SN4/types", propOrder = {
    "container1",
    "container1Location",
    "container2",
    "container2Location"
})
public class TwinComposition extends ContainerInformationBase implements Serializable {

    // Stream identifier for Java serialization. Change it when the fields change incompatibly.
    private static final long serialVersionUID = 1L;

    // Container1 and Container1Location form one pair by their order in the XML, and Container2
    // and Container2Location form the other.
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
     * Sets the first container.
     *
     * @param inValue the first container
     */
    public void setContainer1(final Container inValue) {
        // Stores the reference as given, with no copy, so later changes to the argument show up
        // here.
        container1 = inValue;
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
     * Sets the location of the first container.
     *
     * @param inValue the location of the first container
     */
    public void setContainer1Location(final PositionBase inValue) {
        container1Location = inValue;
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
     * Sets the second container.
     *
     * @param inValue the second container
     */
    public void setContainer2(final Container inValue) {
        // Sets the second container independently of the first. Nothing prevents both slots from
        // holding the same container.
        container2 = inValue;
    }

    /**
     * Gets the location of the second container.
     *
     * @return the location of the second container, or null when not set
     */
    public PositionBase getContainer2Location() {
        return container2Location;
    }

    /**
     * Sets the location of the second container.
     *
     * @param inValue the location of the second container
     */
    public void setContainer2Location(final PositionBase inValue) {
        container2Location = inValue;
    }

}
