/*
 * Maps the value types of telemetry items to their lowercase XML literals, both for JAXB and for
 * manual lookup through fromValue.
 */
package com.talbero.control.beans.tls.telemetry;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Type of the value of a telemetry data item.
 * <p>Each constant is written to XML as its literal, e.g. string for STRING.
 */
@XmlType(name = "DatatypeEnum", namespace = "Kalmar/TelemetryInterface")
@XmlEnum
public enum DatatypeEnum {

    @XmlEnumValue("string")
    STRING("string"),

    @XmlEnumValue("uint")
    UINT("uint");

    /** The exact XML literal of the constant. */
    private final String value;

    DatatypeEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "string"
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
    public static DatatypeEnum fromValue(final String inValue) {
        // Scans every constant and compares literals with equals; for example, "uint" returns
        // UINT, while "UINT" or null matches nothing and throws, with the input as the message.
        for (DatatypeEnum c : DatatypeEnum.values()) {
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
