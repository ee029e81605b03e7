/*
 * Enum of the three steps a CHE reports in CHESequenceEvent, mapped to XML literals through
 * XmlEnumValue; value and fromValue repeat that mapping for callers outside JAXB.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Step of its job sequence that a CHE has reached.
 * <p>Each constant is written to XML as its literal, e.g. HoistingContainer for HOISTING_CONTAINER.
 */
@XmlType(name = "CHESequenceStatusEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum CHESequenceStatusEnum {

    @XmlEnumValue("HoistingContainer")
    HOISTING_CONTAINER("HoistingContainer"),
    @XmlEnumValue("ReachedOrigin")
    REACHED_ORIGIN("ReachedOrigin"),
    @XmlEnumValue("ReachedDestination")
    REACHED_DESTINATION("ReachedDestination");

    /** The exact XML literal of the constant. */
    private final String value;

    /**
     * Each constant passes the same literal as in its XmlEnumValue, so value() and the JAXB
     * mapping agree; changing one without the other makes fromValue and the marshalled XML
     * disagree.
     */
    CHESequenceStatusEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "HoistingContainer"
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
    public static CHESequenceStatusEnum fromValue(final String inValue) {
        for (CHESequenceStatusEnum c : CHESequenceStatusEnum.values()) {
            // Walks values() in declaration order and returns the first exact match:
            // "ReachedDestination" gives REACHED_DESTINATION, while "reachedDestination" or null
            // falls through to the throw.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
