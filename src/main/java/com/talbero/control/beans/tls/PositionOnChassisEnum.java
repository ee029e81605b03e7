/*
 * Maps each place of a container on a truck's chassis to its XML literal and back. Each literal
 * joins the chassis and the place on it with an underscore, giving six combinations. JAXB uses the
 * XmlEnumValue annotations and fromValue uses the value field, so the two strings of each constant
 * must match.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Place of a container on the chassis of a truck: the chassis (front or back)
 * and the place on it (front, middle or back), joined by an underscore.
 * <p>Each constant is written to XML as its literal, e.g. Front_Front for FRONT_FRONT.
 */
@XmlType(name = "PositionOnChassisEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum PositionOnChassisEnum {

    /**
     * The literals are mixed case, unlike the all-caps constant names: FRONT_BACK is written
     * "Front_Back", the back place on the front chassis.
     */
    @XmlEnumValue("Front_Front")
    FRONT_FRONT("Front_Front"),
    @XmlEnumValue("Front_Middle")
    FRONT_MIDDLE("Front_Middle"),
    @XmlEnumValue("Front_Back")
    FRONT_BACK("Front_Back"),
    @XmlEnumValue("Back_Front")
    BACK_FRONT("Back_Front"),
    @XmlEnumValue("Back_Middle")
    BACK_MIDDLE("Back_Middle"),
    @XmlEnumValue("Back_Back")
    BACK_BACK("Back_Back");

    /** The exact XML literal of the constant. */
    private final String value;

    PositionOnChassisEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "Front_Front"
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
    public static PositionOnChassisEnum fromValue(final String inValue) {
        for (PositionOnChassisEnum c : PositionOnChassisEnum.values()) {
            // Exact match only: fromValue("Back_Middle") returns BACK_MIDDLE, while "BACK_MIDDLE"
            // or "Back-Middle" throws IllegalArgumentException.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
