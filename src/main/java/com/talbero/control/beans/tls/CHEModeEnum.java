/*
 * Two-valued enum of CHE modes that JAXB maps to and from its XML literals through the
 * XmlEnumValue annotations; value and fromValue give the same mapping for code outside JAXB.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Mode in which a CHE is driven.
 * <p>Each constant is written to XML as its literal, e.g. Automatic for AUTOMATIC.
 */
@XmlType(name = "CHEModeEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum CHEModeEnum {

    @XmlEnumValue("Automatic")
    AUTOMATIC("Automatic"),
    @XmlEnumValue("Manual")
    MANUAL("Manual");

    /** The exact XML literal of the constant. */
    private final String value;

    CHEModeEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "Automatic"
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
    public static CHEModeEnum fromValue(final String inValue) {
        for (CHEModeEnum c : CHEModeEnum.values()) {
            // Comparing c.value against the input keeps the match case-sensitive:
            // fromValue("Manual") returns MANUAL, while "manual" or "MANUAL" finds no match and
            // reaches the throw.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        // The message is the rejected input itself, so a null input gives an exception with a null
        // message.
        throw new IllegalArgumentException(inValue);
    }

}
