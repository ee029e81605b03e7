/*
 * Enum of five nominal chassis lengths, each mapped to an XML literal such as Feet40 by
 * XmlEnumValue; value and fromValue give the same mapping for code outside JAXB.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Nominal length of a chassis.
 * <p>Each constant is written to XML as its literal, e.g. Feet20 for FEET_20.
 */
@XmlType(name = "ChassisLengthEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum ChassisLengthEnum {

    @XmlEnumValue("Feet20")
    FEET_20("Feet20"),
    @XmlEnumValue("Feet30")
    FEET_30("Feet30"),
    @XmlEnumValue("Feet40")
    FEET_40("Feet40"),
    @XmlEnumValue("Feet45")
    FEET_45("Feet45"),
    @XmlEnumValue("Feet60")
    FEET_60("Feet60");

    /** The exact XML literal of the constant. */
    private final String value;

    /**
     * The constructor argument has to equal the XmlEnumValue literal, or value() and the XML JAXB
     * writes would differ.
     */
    ChassisLengthEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "Feet20"
     */
    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup of a constant by its XML literal.
     *
     * @param inValue the XML literal
     * @return the matching constant
     * @throws IllegalArgumentException when no constant has this literal (null included)
     */
    public static ChassisLengthEnum fromValue(final String inValue) {
        for (ChassisLengthEnum c : ChassisLengthEnum.values()) {
            // Lookup compares whole literals: "Feet45" gives FEET_45, but "45", "feet45" or null
            // match nothing and the method throws.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
