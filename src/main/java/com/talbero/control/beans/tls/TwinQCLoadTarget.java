/*
 * Holds a twin load target as a field-bound JAXB bean that extends QCTarget: JAXB reads and writes
 * the five fields directly, in propOrder sequence, while Java callers use the plain accessors.
 * Nothing here checks that both the front and the back side are set, or that they name different
 * containers. A null field is left out when marshalled, even one marked required, because required
 * only shapes the generated schema.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Target under a QC where two containers are set down at once to be loaded as a twin: the front
 * and back container with their load information, and the direction of the composition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TwinQCLoadTarget", namespace = "kalmar.com/SN4/types", propOrder = {
    "frontContainerID",
    "frontContainerLoadInformation",
    "backContainerID",
    "backContainerLoadInformation",
    "compositionOrientation"
})
public class TwinQCLoadTarget extends QCTarget implements Serializable {

    // Kept at 1 so Java serialization goes on accepting instances written before a compatible
    // change to the fields.
    private static final long serialVersionUID = 1L;

    // Each front and back value is a separate field, and setting one never touches another, so a
    // caller building a twin must set all four required values itself.
    @XmlElement(name = "FrontContainerID", required = true)
    protected ContainerIdentificationBase frontContainerID;
    @XmlElement(name = "FrontContainerLoadInformation", required = true)
    protected ContainerQCLoadInformation frontContainerLoadInformation;
    @XmlElement(name = "BackContainerID", required = true)
    protected ContainerIdentificationBase backContainerID;
    @XmlElement(name = "BackContainerLoadInformation", required = true)
    protected ContainerQCLoadInformation backContainerLoadInformation;
    // This is the only optional element; it is written after the four container elements, and a
    // null value leaves it out.
    @XmlElement(name = "CompositionOrientation")
    protected CardinalDirectionEnum compositionOrientation;

    /**
     * Gets the identification of the front container.
     *
     * @return the identification of the front container, or null when not set
     */
    public ContainerIdentificationBase getFrontContainerID() {
        return frontContainerID;
    }

    /**
     * Sets the identification of the front container.
     *
     * @param inValue the identification of the front container
     */
    public void setFrontContainerID(final ContainerIdentificationBase inValue) {
        // Stores the reference as given, with no copy, so later changes to the passed object show
        // in this target.
        frontContainerID = inValue;
    }

    /**
     * Gets the load information of the front container.
     *
     * @return the load information of the front container, or null when not set
     */
    public ContainerQCLoadInformation getFrontContainerLoadInformation() {
        return frontContainerLoadInformation;
    }

    /**
     * Sets the load information of the front container.
     *
     * @param inValue the load information of the front container
     */
    public void setFrontContainerLoadInformation(final ContainerQCLoadInformation inValue) {
        // Front load information is held apart from the back one, so swapping front and back means
        // swapping both the ID and the load information fields.
        frontContainerLoadInformation = inValue;
    }

    /**
     * Gets the identification of the back container.
     *
     * @return the identification of the back container, or null when not set
     */
    public ContainerIdentificationBase getBackContainerID() {
        return backContainerID;
    }

    /**
     * Sets the identification of the back container.
     *
     * @param inValue the identification of the back container
     */
    public void setBackContainerID(final ContainerIdentificationBase inValue) {
        backContainerID = inValue;
    }

    /**
     * Gets the load information of the back container.
     *
     * @return the load information of the back container, or null when not set
     */
    public ContainerQCLoadInformation getBackContainerLoadInformation() {
        return backContainerLoadInformation;
    }

    /**
     * Sets the load information of the back container.
     *
     * @param inValue the load information of the back container
     */
    public void setBackContainerLoadInformation(final ContainerQCLoadInformation inValue) {
        backContainerLoadInformation = inValue;
    }

    /**
     * Gets the direction of the composition.
     *
     * @return the direction of the composition, or null when not set
     */
    public CardinalDirectionEnum getCompositionOrientation() {
        return compositionOrientation;
    }

    /**
     * Sets the direction of the composition.
     *
     * @param inValue the direction of the composition, null to leave it out
     */
    public void setCompositionOrientation(final CardinalDirectionEnum inValue) {
        // Assigned with no check, so any CardinalDirectionEnum constant is accepted whatever the
        // front and back containers are.
        compositionOrientation = inValue;
    }

}
