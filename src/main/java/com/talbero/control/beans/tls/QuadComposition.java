/*
 * Describes four containers moved as one unit as pairs of container and location, written in the
 * fixed propOrder sequence so that each container is followed by its own location. It extends
 * ContainerInformationBase, so it can stand wherever that base type is expected. Access is by
 * field, so JAXB fills all eight fields directly when reading XML.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Four containers handled together, each with its location.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QuadComposition", namespace = "kalmar.com/SN4/types", propOrder = {
    "container1",
    "container1Location",
    "container2",
    "container2Location",
    "container3",
    "container3Location",
    "container4",
    "container4Location"
})
public class QuadComposition extends ContainerInformationBase implements Serializable {

    // Java serialization version; keep it unchanged for old serialized instances to load.
    private static final long serialVersionUID = 1L;

    // Each container and its location form a pair; all eight are required in the schema, but a
    // null field is simply left out when marshalling.
    @XmlElement(name = "Container1", required = true)
    protected Container container1;
    // Typed as PositionBase, so the concrete position class is carried through xsi:type, which
    // needs that class known to the JAXB context.
    @XmlElement(name = "Container1Location", required = true)
    protected PositionBase container1Location;
    @XmlElement(name = "Container2", required = true)
    protected Container container2;
    @XmlElement(name = "Container2Location", required = true)
    protected PositionBase container2Location;
    @XmlElement(name = "Container3", required = true)
    protected Container container3;
    @XmlElement(name = "Container3Location", required = true)
    protected PositionBase container3Location;
    // The numbering only ties each container to its matching location field, 4 to
    // Container4Location.
    @XmlElement(name = "Container4", required = true)
    protected Container container4;
    @XmlElement(name = "Container4Location", required = true)
    protected PositionBase container4Location;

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

    /**
     * Gets the third container.
     *
     * @return the third container, or null when not set
     */
    public Container getContainer3() {
        return container3;
    }

    /**
     * Gets the location of the third container.
     *
     * @return the location of the third container, or null when not set
     */
    public PositionBase getContainer3Location() {
        return container3Location;
    }

    /**
     * Gets the fourth container.
     *
     * @return the fourth container, or null when not set
     */
    public Container getContainer4() {
        return container4;
    }

    /**
     * Gets the location of the fourth container.
     *
     * @return the location of the fourth container, or null when not set
     */
    public PositionBase getContainer4Location() {
        return container4Location;
    }

}
