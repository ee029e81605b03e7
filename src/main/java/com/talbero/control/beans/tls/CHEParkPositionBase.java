/*
 * Abstract JAXB type with no fields of its own, giving every park position one getter for the
 * stack or lane.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the park positions of a CHE.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CHEParkPositionBase", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    // Listing the subclass here lets a JAXB context built from the base type also bind
    // CHEParkPosition, which is then written with an xsi:type attribute.
    CHEParkPosition.class
})
public abstract class CHEParkPositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Gets the stack or lane where the CHE is parked.
     *
     * @return the stack or lane, or null when not set
     */
    public abstract StackBase getParkPosition();

}
