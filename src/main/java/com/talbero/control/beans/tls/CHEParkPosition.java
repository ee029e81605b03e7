/*
 * Only concrete park position: it stores one StackBase and returns it through the abstract getter
 * of CHEParkPositionBase, so code holding the base type reads where the CHE stands without
 * casting.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Park position of a CHE given as the stack or lane where it stands.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CHEParkPosition", namespace = "kalmar.com/SN4/types", propOrder = {
    "parkPosition"
})
public class CHEParkPosition extends CHEParkPositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Required marks the element in the schema only; setParkPosition stores whatever reference it
    // gets, null included, with no copy.
    @XmlElement(name = "ParkPosition", required = true)
    protected StackBase parkPosition;

    /**
     * Gets the stack or lane where the CHE is parked.
     *
     * @return the stack or lane where the CHE is parked, or null when not set
     */
    @Override
    public StackBase getParkPosition() {
        return parkPosition;
    }

    /**
     * Sets the stack or lane where the CHE is parked.
     *
     * @param inValue the stack or lane where the CHE is parked
     */
    public void setParkPosition(final StackBase inValue) {
        parkPosition = inValue;
    }

}
