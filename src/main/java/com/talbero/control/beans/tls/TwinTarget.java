/*
 * Pairs two containers, each with its handling position, in a field-bound JAXB bean that extends
 * TargetBase rather than QCTarget. JAXB fills and reads the four fields directly in propOrder
 * sequence. The class has setters only, so Java code builds the target and JAXB marshals it.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Target of a step that handles two containers at once as a twin: each container with the
 * position where it is handled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TwinTarget", namespace = "kalmar.com/SN4/types", propOrder = {
    "container1ID",
    "container1HandlingPosition",
    "container2ID",
    "container2HandlingPosition"
})
public class TwinTarget extends TargetBase implements Serializable {

    // Kept at 1 so Java serialization goes on accepting instances written before a compatible
    // change to the fields.
    private static final long serialVersionUID = 1L;

    // The output order is ID then handling position for container 1, followed by the same two
    // elements for container 2, as fixed by propOrder.
    @XmlElement(name = "Container1ID", required = true)
    protected ContainerIdentificationBase container1ID;
    @XmlElement(name = "Container1HandlingPosition", required = true)
    protected PositionBase container1HandlingPosition;
    @XmlElement(name = "Container2ID", required = true)
    protected ContainerIdentificationBase container2ID;
    // Required only in the schema; a null position is still left out when marshalled.
    @XmlElement(name = "Container2HandlingPosition", required = true)
    protected PositionBase container2HandlingPosition;

    /**
     * Sets the identification of the first container.
     *
     * @param inValue the identification of the first container
     */
    public void setContainer1ID(final ContainerIdentificationBase inValue) {
        container1ID = inValue;
    }

    /**
     * Sets the position where the first container is handled.
     *
     * @param inValue the position where the first container is handled
     */
    public void setContainer1HandlingPosition(final PositionBase inValue) {
        container1HandlingPosition = inValue;
    }

    /**
     * Sets the identification of the second container.
     *
     * @param inValue the identification of the second container
     */
    public void setContainer2ID(final ContainerIdentificationBase inValue) {
        container2ID = inValue;
    }

    /**
     * Sets the position where the second container is handled.
     *
     * @param inValue the position where the second container is handled
     */
    public void setContainer2HandlingPosition(final PositionBase inValue) {
        container2HandlingPosition = inValue;
    }

}
