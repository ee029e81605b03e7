/*
 * Position bean, a subtype of PositionBase, for a container standing on one or more chassis in a
 * lane. It records the lane as a StackBase, where the container sits on the chassis, where the
 * chassis sits on the lane, which way the doors face, and the chassis themselves as a list. JAXB
 * binds the fields directly and writes them in propOrder order; only the lane is required, and
 * every other null field or empty list is left out of the XML.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Position of a container on a chassis: the lane the chassis stands in, the chassis and the
 * container's place on them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChassisPosition", namespace = "kalmar.com/SN4/types", propOrder = {
    "lane",
    "positionOnChassis",
    "positionOnLane",
    "doorOrientation",
    "chassis"
})
public class ChassisPosition extends PositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Required in the schema, yet setLane stores null without complaint.
    @XmlElement(name = "Lane", required = true)
    protected StackBase lane;
    @XmlElement(name = "PositionOnChassis")
    @XmlSchemaType(name = "string")
    protected PositionOnChassisEnum positionOnChassis;
    // Uses ChassisRelativePositionEnum, the same type as the RelativePosition attribute of each
    // Chassis, here for the place of the whole chassis on the lane.
    @XmlElement(name = "PositionOnLane")
    @XmlSchemaType(name = "string")
    protected ChassisRelativePositionEnum positionOnLane;
    @XmlElement(name = "DoorOrientation")
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum doorOrientation;
    // One Chassis element per entry, in list order; each entry also carries its own
    // RelativePosition attribute, which nothing here keeps in step with the list order.
    @XmlElement(name = "Chassis")
    protected List<Chassis> chassis;

    /**
     * Gets the lane or stack in which the chassis stands.
     *
     * @return the lane or stack in which the chassis stands, or null when not set
     */
    public StackBase getLane() {
        return lane;
    }

    /**
     * Sets the lane or stack in which the chassis stands.
     *
     * @param inValue the lane or stack in which the chassis stands
     */
    public void setLane(final StackBase inValue) {
        lane = inValue;
    }

    /**
     * Gets the place of the container on the chassis.
     *
     * @return the place of the container on the chassis, or null when not set
     */
    public PositionOnChassisEnum getPositionOnChassis() {
        return positionOnChassis;
    }

    /**
     * Sets the place of the container on the chassis.
     *
     * @param inValue the place of the container on the chassis, null to leave it out
     */
    public void setPositionOnChassis(final PositionOnChassisEnum inValue) {
        positionOnChassis = inValue;
    }

    /**
     * Sets the place of the chassis on the lane.
     *
     * @param inValue the place of the chassis on the lane, null to leave it out
     */
    public void setPositionOnLane(final ChassisRelativePositionEnum inValue) {
        positionOnLane = inValue;
    }

    /**
     * Gets the direction the container doors face.
     *
     * @return the direction the container doors face, or null when not set
     */
    public CardinalDirectionEnum getDoorOrientation() {
        return doorOrientation;
    }

    /**
     * Sets the direction the container doors face.
     *
     * @param inValue the direction the container doors face, null to leave it out
     */
    public void setDoorOrientation(final CardinalDirectionEnum inValue) {
        doorOrientation = inValue;
    }

    /**
     * Returns the live list of chassis, front first; it is created empty on first use, so adding to
     * it changes this bean.
     *
     * @return the list, never null
     */
    public List<Chassis> getChassis() {
        // With no setter for the list, chassis are added through this getter; lazy creation means
        // a fresh bean returns an empty list rather than null.
        if (chassis == null) {
            chassis = new ArrayList<Chassis>();
        }
        return chassis;
    }

}
