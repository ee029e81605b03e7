/*
 * Holds one directed drive time between two positions, the smallest unit of a drive-time matrix.
 * Both positions are typed by the abstract DriveTimePositionBase, so each can be a fixed or a
 * dynamic stack position, and JAXB marks the concrete one with xsi:type. An entry covers one
 * direction only: nothing here derives the time from position2 to position1, so that needs an
 * entry of its own.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * One entry of a drive-time matrix: the drive time in ms from the first position to the second.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriveTimeMatrixEntry", namespace = "kalmar.com/SN4/types", propOrder = {
    "position1",
    "position2",
    "driveTime"
})
public class DriveTimeMatrixEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    // Position1 and Position2 may be of different subclasses, for example a fixed stack to a
    // dynamic stack.
    @XmlElement(name = "Position1", required = true)
    protected DriveTimePositionBase position1;
    @XmlElement(name = "Position2", required = true)
    protected DriveTimePositionBase position2;
    // unsignedInt holds 0 to 4294967295 ms, roughly 49.7 days, so a long is used. As a primitive,
    // it is always written, as 0 when unset.
    @XmlElement(name = "DriveTime", required = true)
    @XmlSchemaType(name = "unsignedInt")
    protected long driveTime;

    /**
     * Gets the position driven from.
     *
     * @return the position driven from, or null when not set
     */
    public DriveTimePositionBase getPosition1() {
        return position1;
    }

    /**
     * Sets the position driven from.
     *
     * @param inValue the position driven from
     */
    public void setPosition1(final DriveTimePositionBase inValue) {
        position1 = inValue;
    }

    /**
     * Gets the position driven to.
     *
     * @return the position driven to, or null when not set
     */
    public DriveTimePositionBase getPosition2() {
        return position2;
    }

    /**
     * Sets the position driven to.
     *
     * @param inValue the position driven to
     */
    public void setPosition2(final DriveTimePositionBase inValue) {
        position2 = inValue;
    }

    /**
     * Gets the drive time in ms.
     *
     * @return the drive time in ms
     */
    public long getDriveTime() {
        return driveTime;
    }

    /**
     * Sets the drive time in ms.
     *
     * @param inValue the drive time in ms
     */
    public void setDriveTime(final long inValue) {
        driveTime = inValue;
    }

}
