/*
 * Enum of three operational states used in CHEStatus.operational, with each XML literal fixed by
 * XmlEnumValue; value and fromValue give the same mapping for code outside JAXB.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Operational state of a CHE.
 * <p>Each constant is written to XML as its literal, e.g. Operational for OPERATIONAL.
 */
@XmlType(name = "CHEStatusEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum CHEStatusEnum {

    @XmlEnumValue("Operational")
    OPERATIONAL("Operational"),
    @XmlEnumValue("Hibernating")
    HIBERNATING("Hibernating"),
    @XmlEnumValue("NonOperational")
    NON_OPERATIONAL("NonOperational");

    /** The exact XML literal of the constant. */
    private final String value;

    /**
     * The literal passed here must match the XmlEnumValue above it, otherwise value() and the
     * marshalled XML name the constant differently.
     */
    CHEStatusEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "Operational"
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
    public static CHEStatusEnum fromValue(final String inValue) {
        for (CHEStatusEnum c : CHEStatusEnum.values()) {
            // Case-sensitive scan of values(): "NonOperational" returns NON_OPERATIONAL, while
            // "Nonoperational" or "NON_OPERATIONAL" matches nothing and reaches the throw.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
