/*
 * Holds a quad-build load target as a field-bound JAXB bean that extends QCTarget, with the same
 * front and back pairs as the twin load target plus one tandem container ID for each side and a
 * second direction. JAXB writes the eight fields directly, in propOrder sequence: the four
 * container fields, then the two tandem IDs, then the two directions. Every accessor is a plain
 * get or set with no checks between fields, so keeping the six required values consistent is up to
 * the caller. Null fields are omitted on marshal, even those marked required.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Target under a QC where two containers are set down at once to be loaded as half of a quad: the
 * front and back container with their load information, the tandem container of each, the
 * direction of the composition and where the tandem stands relative to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TwinQuadBuildQCLoadTarget", namespace = "kalmar.com/SN4/types", propOrder = {
    "frontContainerID",
    "frontContainerLoadInformation",
    "backContainerID",
    "backContainerLoadInformation",
    "frontContainerTandemContainerID",
    "backContainerTandemContainerID",
    "compositionOrientation",
    "tandemRelativePosition"
})
public class TwinQuadBuildQCLoadTarget extends QCTarget implements Serializable {

    // Kept at 1 so Java serialization goes on accepting instances written before a compatible
    // change to the fields.
    private static final long serialVersionUID = 1L;

    // Field order here does not matter for XML; propOrder alone fixes the element order, so a new
    // field must also be added to propOrder.
    @XmlElement(name = "FrontContainerID", required = true)
    protected ContainerIdentificationBase frontContainerID;
    @XmlElement(name = "FrontContainerLoadInformation", required = true)
    protected ContainerQCLoadInformation frontContainerLoadInformation;
    @XmlElement(name = "BackContainerID", required = true)
    protected ContainerIdentificationBase backContainerID;
    @XmlElement(name = "BackContainerLoadInformation", required = true)
    protected ContainerQCLoadInformation backContainerLoadInformation;
    // The tandem containers carry only an ID, with no load information, unlike the front and back
    // containers. The two tandem IDs come after both load information elements in the output.
    @XmlElement(name = "FrontContainerTandemContainerID", required = true)
    protected ContainerIdentificationBase frontContainerTandemContainerID;
    @XmlElement(name = "BackContainerTandemContainerID", required = true)
    protected ContainerIdentificationBase backContainerTandemContainerID;
    // Both direction fields are optional and typed with the same CardinalDirectionEnum, so nothing
    // stops the tandem position from matching the composition direction.
    @XmlElement(name = "CompositionOrientation")
    protected CardinalDirectionEnum compositionOrientation;
    // Written last; a null value leaves the element out, and nothing here derives it from the
    // composition direction.
    @XmlElement(name = "TandemRelativePosition")
    protected CardinalDirectionEnum tandemRelativePosition;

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
     * Gets the identification of the tandem container of the front container.
     *
     * @return the identification of the tandem container of the front container, or null when not set
     */
    public ContainerIdentificationBase getFrontContainerTandemContainerID() {
        return frontContainerTandemContainerID;
    }

    /**
     * Sets the identification of the tandem container of the front container.
     *
     * @param inValue the identification of the tandem container of the front container
     */
    public void setFrontContainerTandemContainerID(final ContainerIdentificationBase inValue) {
        // Set apart from the front container ID; nothing links the two, so changing the front
        // container leaves its tandem ID as it was.
        frontContainerTandemContainerID = inValue;
    }

    /**
     * Gets the identification of the tandem container of the back container.
     *
     * @return the identification of the tandem container of the back container, or null when not set
     */
    public ContainerIdentificationBase getBackContainerTandemContainerID() {
        return backContainerTandemContainerID;
    }

    /**
     * Sets the identification of the tandem container of the back container.
     *
     * @param inValue the identification of the tandem container of the back container
     */
    public void setBackContainerTandemContainerID(final ContainerIdentificationBase inValue) {
        // The back tandem ID is independent of the front one, so a caller must update both when
        // the pair changes.
        backContainerTandemContainerID = inValue;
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
        // Assigned with no check against the tandem position or the containers.
        compositionOrientation = inValue;
    }

    /**
     * Gets the direction of the tandem containers as seen from this composition.
     *
     * @return the direction of the tandem containers as seen from this composition, or null when not set
     */
    public CardinalDirectionEnum getTandemRelativePosition() {
        return tandemRelativePosition;
    }

    /**
     * Sets the direction of the tandem containers as seen from this composition.
     *
     * @param inValue the direction of the tandem containers as seen from this composition, null to leave it out
     */
    public void setTandemRelativePosition(final CardinalDirectionEnum inValue) {
        // Assigned with no check; it may be set while the tandem IDs are still null.
        tandemRelativePosition = inValue;
    }

}
