/*
 * Maps the two chassis positions to and from their XML literals. JAXB reads the annotations when
 * it binds XML, while code that holds a plain string goes through fromValue(), which scans the
 * constants in declaration order.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Place of a chassis on its lane or truck: in front or behind.
 * <p>Each constant is written to XML as its literal, e.g. Front for FRONT.
 */
@XmlType(name = "ChassisRelativePositionEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum ChassisRelativePositionEnum {

    /**
     * Keep each annotation literal equal to its constructor argument. JAXB writes the annotation,
     * but value() and fromValue() use the field, so a mismatch would make them disagree with the
     * XML.
     */
    @XmlEnumValue("Front")
    FRONT("Front"),
    @XmlEnumValue("Back")
    BACK("Back");

    /** The exact XML literal of the constant. */
    private final String value;

    ChassisRelativePositionEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "Front"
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
    public static ChassisRelativePositionEnum fromValue(final String inValue) {
        for (ChassisRelativePositionEnum c : ChassisRelativePositionEnum.values()) {
            // equals is called on the constant's literal, never on the argument, so a null
            // argument just fails every match and reaches the throw. fromValue("front") also
            // throws, because case must match.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
