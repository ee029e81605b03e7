/*
 * JAXB bean for a stack located by area, lane and a numeric offset, written in that element order.
 * As a StackBase subclass, it can stand in any StackBase-typed field. The offset takes the place
 * of the bay ID that FixedStack uses.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Stack under a crane whose place along the lane is given as an offset in mm instead of a bay.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicStack", namespace = "kalmar.com/SN4/types", propOrder = {
    "areaID",
    "laneID",
    "offset"
})
public class DynamicStack extends StackBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Both IDs are plain strings passed through unchanged. A null is left out of the XML even
    // though the schema marks them required.
    @XmlElement(name = "AreaID", required = true)
    protected String areaID;
    @XmlElement(name = "LaneID", required = true)
    protected String laneID;
    // The schema type unsignedInt runs from 0 to 4294967295, so it is held in a long because an
    // int cannot reach the upper half. Being primitive, it defaults to 0 and is always marshalled,
    // so an unset offset cannot be told apart from 0 mm.
    @XmlElement(name = "Offset")
    @XmlSchemaType(name = "unsignedInt")
    protected long offset;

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
     * Gets the offset along the lane in mm.
     *
     * @return the offset along the lane in mm
     */
    public long getOffset() {
        return offset;
    }

    /**
     * Sets the offset along the lane in mm.
     *
     * @param inValue the offset along the lane in mm
     */
    public void setOffset(final long inValue) {
        // Stored as given, so callers must keep the value within 0 to 4294967295 to stay inside
        // the unsignedInt range.
        offset = inValue;
    }

}
