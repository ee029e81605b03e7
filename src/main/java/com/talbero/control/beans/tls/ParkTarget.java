/*
 * Gives a step the position its CHE should drive to, as a TargetBase subclass that a JobStep can
 * hold as its target. The position may be any PositionBase subclass, such as a chassis, QC or slot
 * position, and a flag marks it as approximate.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Target of a park, maintenance or fuel step: the position to drive to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParkTarget", namespace = "kalmar.com/SN4/types", propOrder = {
    "handlingPosition",
    "positionImprecise"
})
public class ParkTarget extends TargetBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Typed as the abstract PositionBase. When marshalled, JAXB marks the concrete subclass with
    // xsi:type, which it can resolve on reading because PositionBase lists its subclasses in
    // XmlSeeAlso.
    @XmlElement(name = "HandlingPosition", required = true)
    protected PositionBase handlingPosition;
    // A required element held in a primitive: a ParkTarget whose setPositionImprecise was never
    // called is written with PositionImprecise false, that is, as an exact position.
    @XmlElement(name = "PositionImprecise", required = true)
    protected boolean positionImprecise;

    /**
     * Gets the position to drive to.
     *
     * @return the position to drive to, or null when not set
     */
    public PositionBase getHandlingPosition() {
        return handlingPosition;
    }

    /**
     * Sets the position to drive to.
     *
     * @param inValue the position to drive to
     */
    public void setHandlingPosition(final PositionBase inValue) {
        handlingPosition = inValue;
    }

    /**
     * Sets the flag telling whether the position is only approximate.
     *
     * @param inValue the flag telling whether the position is only approximate
     */
    public void setPositionImprecise(final boolean inValue) {
        positionImprecise = inValue;
    }

}
