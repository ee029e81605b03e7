/*
 * Five-valued direction enum used for ChassisPosition.doorOrientation, mapped to XML literals
 * through XmlEnumValue, with value and fromValue giving the same mapping in code.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Compass direction, used for the door orientation of a container.
 * <p>Each constant is written to XML as its literal, e.g. North for NORTH.
 */
@XmlType(name = "CardinalDirectionEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum CardinalDirectionEnum {

    @XmlEnumValue("North")
    NORTH("North"),
    @XmlEnumValue("East")
    EAST("East"),
    @XmlEnumValue("South")
    SOUTH("South"),
    @XmlEnumValue("West")
    WEST("West"),
    /**
     * UNKNOWN is a real literal, so a direction that is not known can be sent as "Unknown",
     * whereas leaving doorOrientation null drops the element entirely.
     */
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown");

    /** The exact XML literal of the constant. */
    private final String value;

    CardinalDirectionEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "North"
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
    public static CardinalDirectionEnum fromValue(final String inValue) {
        for (CardinalDirectionEnum c : CardinalDirectionEnum.values()) {
            // Exact match only: "West" gives WEST, while "west", "W" or null finds nothing and
            // ends in the IllegalArgumentException below.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
