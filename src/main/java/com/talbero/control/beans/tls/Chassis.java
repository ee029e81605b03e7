/*
 * Bean for one chassis that JAXB reads and writes through its fields: RelativePosition goes out as
 * an XML attribute and the other six as child elements in propOrder order. Type and length are
 * enum literals; side loaders, ID and the two measurements are optional wrappers whose null value
 * leaves the element out. Setters store values as given, without range or null checks.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * One chassis of a truck or of a chassis position, with its place (front or back), type and length.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Chassis", namespace = "kalmar.com/SN4/types", propOrder = {
    "type",
    "length",
    "sideLoaders",
    "id",
    "measuredLength",
    "measuredHeight"
})
public class Chassis implements Serializable {

    private static final long serialVersionUID = 1L;

    // As an attribute it is not listed in propOrder, which orders elements only; required marks it
    // in the schema, but setRelativePosition accepts null.
    @XmlAttribute(name = "RelativePosition", required = true)
    protected ChassisRelativePositionEnum relativePosition;
    @XmlElement(name = "Type", required = true)
    @XmlSchemaType(name = "string")
    protected ChassisTypeEnum type;
    // Only nominal sizes from 20 to 60 feet; the measured values below are separate fields and
    // nothing compares them with this one.
    @XmlElement(name = "Length", required = true)
    @XmlSchemaType(name = "string")
    protected ChassisLengthEnum length;
    // Boolean rather than boolean, so the element can be absent: Boolean.FALSE writes false, while
    // null writes nothing.
    @XmlElement(name = "SideLoaders")
    protected Boolean sideLoaders;
    @XmlElement(name = "ID")
    protected String id;
    // Long allows absence; no check limits sign or size, so a zero or negative length is
    // marshalled as given.
    @XmlElement(name = "MeasuredLength")
    protected Long measuredLength;
    @XmlElement(name = "MeasuredHeight")
    protected Long measuredHeight;

    /**
     * Sets the place of the chassis, front or back.
     *
     * @param inValue the place of the chassis, front or back
     */
    public void setRelativePosition(final ChassisRelativePositionEnum inValue) {
        relativePosition = inValue;
    }

    /**
     * Sets the kind of chassis.
     *
     * @param inValue the kind of chassis
     */
    public void setType(final ChassisTypeEnum inValue) {
        type = inValue;
    }

    /**
     * Gets the nominal length of the chassis.
     *
     * @return the nominal length of the chassis, or null when not set
     */
    public ChassisLengthEnum getLength() {
        return length;
    }

    /**
     * Sets the nominal length of the chassis.
     *
     * @param inValue the nominal length of the chassis
     */
    public void setLength(final ChassisLengthEnum inValue) {
        length = inValue;
    }

    /**
     * Sets the flag telling whether the chassis has side loaders.
     *
     * @param inValue the flag telling whether the chassis has side loaders, null to leave it out
     */
    public void setSideLoaders(final Boolean inValue) {
        sideLoaders = inValue;
    }

    /**
     * Sets the equipment ID of the chassis.
     *
     * @param inValue the equipment ID of the chassis, null to leave it out
     */
    public void setID(final String inValue) {
        id = inValue;
    }

    /**
     * Sets the measured length in mm.
     *
     * @param inValue the measured length in mm, null to leave it out
     */
    public void setMeasuredLength(final Long inValue) {
        measuredLength = inValue;
    }

    /**
     * Sets the measured height in mm.
     *
     * @param inValue the measured height in mm, null to leave it out
     */
    public void setMeasuredHeight(final Long inValue) {
        measuredHeight = inValue;
    }

}
