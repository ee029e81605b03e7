/*
 * Maps each stack block reason to the exact text used for it in XML. value() and fromValue convert
 * between constant and text in both directions.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Reason why the TLS blocked a stack.
 * <p>Each constant is written to XML as its literal, e.g. ReeferMechanic for REEFER_MECHANIC.
 */
@XmlType(name = "StackBlockReasonEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum StackBlockReasonEnum {

    @XmlEnumValue("Discrepancy")
    DISCREPANCY("Discrepancy"),
    @XmlEnumValue("ReeferMechanic")
    REEFER_MECHANIC("ReeferMechanic");

    /** The exact XML literal of the constant. */
    private final String value;

    /**
     * Runs once per constant when the enum class is initialized.
     */
    StackBlockReasonEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "ReeferMechanic"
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
    public static StackBlockReasonEnum fromValue(final String inValue) {
        // Linear scan over the two constants. fromValue("ReeferMechanic") returns REEFER_MECHANIC,
        // while fromValue("REEFER_MECHANIC") matches nothing.
        for (StackBlockReasonEnum c : StackBlockReasonEnum.values()) {
            // Calls equals on the constant's literal, so a null argument returns false here
            // instead of throwing NullPointerException.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        // The message is the rejected text itself, and "null" for a null argument.
        throw new IllegalArgumentException(inValue);
    }

}
