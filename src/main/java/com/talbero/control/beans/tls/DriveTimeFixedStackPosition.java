/*
 * Describes a drive-time endpoint at a fixed stack, marshalled as a subtype of
 * DriveTimePositionBase inside a matrix entry. JAXB writes the area, then the lane, then the bay,
 * in that order.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Drive-time position at a fixed stack: area and lane, with the bay when known.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriveTimeFixedStackPosition", namespace = "kalmar.com/SN4/types", propOrder = {
    "areaID",
    "laneID",
    "bayID"
})
public class DriveTimeFixedStackPosition extends DriveTimePositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Area and lane are required in the schema, but both setters accept null. A null value is then
    // omitted, leaving the element short of a required member.
    @XmlElement(name = "AreaID", required = true)
    protected String areaID;
    @XmlElement(name = "LaneID", required = true)
    protected String laneID;
    // Optional: a null bay is not written, so the position then names only area and lane, unlike
    // the dynamic variant, which always carries an offset.
    @XmlElement(name = "BayID")
    protected String bayID;

    /**
     * Gets the ID of the area (block).
     *
     * @return the ID of the area (block), or null when not set
     */
    public String getAreaID() {
        return areaID;
    }

    /**
     * Sets the ID of the area (block).
     *
     * @param inValue the ID of the area (block)
     */
    public void setAreaID(final String inValue) {
        areaID = inValue;
    }

    /**
     * Gets the ID of the lane in the area.
     *
     * @return the ID of the lane in the area, or null when not set
     */
    public String getLaneID() {
        return laneID;
    }

    /**
     * Sets the ID of the lane in the area.
     *
     * @param inValue the ID of the lane in the area
     */
    public void setLaneID(final String inValue) {
        laneID = inValue;
    }

    /**
     * Sets the ID of the bay in the lane.
     *
     * @param inValue the ID of the bay in the lane
     */
    public void setBayID(final String inValue) {
        bayID = inValue;
    }

}
