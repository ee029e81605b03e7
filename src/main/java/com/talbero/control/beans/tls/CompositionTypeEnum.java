/*
 * Maps the four composition kinds to and from their XML literals. JAXB binds through the
 * annotations, and fromValue() gives the same mapping for plain strings by a linear scan of the
 * constants.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * How many containers are handled together, and how.
 * <p>Each constant is written to XML as its literal, e.g. Single for SINGLE.
 */
@XmlType(name = "CompositionTypeEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum CompositionTypeEnum {

    @XmlEnumValue("Single")
    SINGLE("Single"),
    @XmlEnumValue("Twin")
    TWIN("Twin"),
    @XmlEnumValue("Tandem")
    TANDEM("Tandem"),
    @XmlEnumValue("Quad")
    QUAD("Quad");

    /** The exact XML literal of the constant. */
    private final String value;

    CompositionTypeEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "Single"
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
    public static CompositionTypeEnum fromValue(final String inValue) {
        for (CompositionTypeEnum c : CompositionTypeEnum.values()) {
            // For example, fromValue("Quad") fails against "Single", "Twin" and "Tandem" and
            // returns QUAD on the fourth comparison. fromValue("quad") matches nothing and throws
            // IllegalArgumentException with "quad" as its message.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
