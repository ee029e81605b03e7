/*
 * Maps the restriction a CHE reports in its status to its XML literal and back. JAXB reads and
 * writes through the XmlEnumValue annotations, while value and fromValue repeat the same strings
 * for other code, so each pair must match.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Restriction under which a CHE works, as reported in its status.
 * <p>Each constant is written to XML as its literal, e.g. NoRestrictions for NO_RESTRICTIONS.
 */
@XmlType(name = "LimpModeEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum LimpModeEnum {

    @XmlEnumValue("NoRestrictions")
    NO_RESTRICTIONS("NoRestrictions"),
    @XmlEnumValue("AutomaticMovementNotPossible")
    AUTOMATIC_MOVEMENT_NOT_POSSIBLE("AutomaticMovementNotPossible");

    /** The exact XML literal of the constant. */
    private final String value;

    LimpModeEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "NoRestrictions"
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
    public static LimpModeEnum fromValue(final String inValue) {
        for (LimpModeEnum c : LimpModeEnum.values()) {
            // With two constants the loop makes at most two comparisons: "NoRestrictions" returns
            // at the first, "AutomaticMovementNotPossible" at the second, and anything else
            // throws.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
