/*
 * Gives a position under a QC as a PositionBase subclass: the ID of the QC transfer area plus a
 * millimetre offset along it. Both elements are required and are written in propOrder order,
 * AreaID first.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Position under a QC: the QC transfer area and the offset along it in millimetres.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QCPosition", namespace = "kalmar.com/SN4/types", propOrder = {
    "areaID",
    "offset"
})
public class QCPosition extends PositionBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Required, but held as a String, so a null areaID is simply left out on marshal.
    @XmlElement(name = "AreaID", required = true)
    protected String areaID;
    // A primitive long in millimetres, so an unset offset is written as 0, the same as a position
    // at offset zero; 2.5 m along the area is 2500.
    @XmlElement(name = "Offset", required = true)
    protected long offset;

    /**
     * Gets the ID of the QC transfer area.
     *
     * @return the ID of the QC transfer area, or null when not set
     */
    public String getAreaID() {
        return areaID;
    }

    /**
     * Sets the ID of the QC transfer area.
     *
     * @param inValue the ID of the QC transfer area
     */
    public void setAreaID(final String inValue) {
        areaID = inValue;
    }

    /**
     * Gets the offset along the area in millimetres.
     *
     * @return the offset along the area in millimetres
     */
    public long getOffset() {
        return offset;
    }

    /**
     * Sets the offset along the area in millimetres.
     *
     * @param inValue the offset along the area in millimetres
     */
    public void setOffset(final long inValue) {
        offset = inValue;
    }

}
