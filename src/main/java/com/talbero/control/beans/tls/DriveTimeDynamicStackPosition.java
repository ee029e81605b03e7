/*
 * Describes a drive-time endpoint at a dynamic stack for JAXB, written as a subtype of
 * DriveTimePositionBase, so it can sit wherever a matrix entry expects a position. The area and
 * lane are required strings, and the offset is an unsigned millimetre distance along the lane.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Drive-time position at a dynamic stack under a crane: area, lane and offset along the lane in mm.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriveTimeDynamicStackPosition", namespace = "kalmar.com/SN4/types", propOrder = {
    "areaID",
    "laneID",
    "offset"
})
public class DriveTimeDynamicStackPosition extends DriveTimePositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "AreaID", required = true)
    protected String areaID;
    @XmlElement(name = "LaneID", required = true)
    protected String laneID;
    // unsignedInt covers 0 to 4294967295, which is beyond int, hence long. Being primitive, the
    // offset is always written, as 0 if setOffset was never called.
    @XmlElement(name = "Offset")
    @XmlSchemaType(name = "unsignedInt")
    protected long offset;

    /**
     * Sets the ID of the area (block).
     *
     * @param inValue the ID of the area (block)
     */
    public void setAreaID(final String inValue) {
        areaID = inValue;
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
     * Sets the offset along the lane in mm.
     *
     * @param inValue the offset along the lane in mm
     */
    public void setOffset(final long inValue) {
        offset = inValue;
    }

}
