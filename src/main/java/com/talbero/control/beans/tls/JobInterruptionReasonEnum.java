/*
 * Maps each interruption reason to the exact literal used in XML and converts back with fromValue.
 * JAXB converts through the XmlEnumValue annotations, while the value field repeats the same
 * strings for code outside JAXB, so both strings of a constant must be kept equal when one is
 * added.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Reason the TLS gives for interrupting a job.
 * <p>Each constant is written to XML as its literal, e.g. UnknownReason for UNKNOWN_REASON.
 */
@XmlType(name = "JobInterruptionReasonEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum JobInterruptionReasonEnum {

    @XmlEnumValue("UnknownReason")
    UNKNOWN_REASON("UnknownReason"),
    @XmlEnumValue("NotAllowedToComplete")
    NOT_ALLOWED_TO_COMPLETE("NotAllowedToComplete");

    /** The exact XML literal of the constant. */
    private final String value;

    JobInterruptionReasonEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "UnknownReason"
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
    public static JobInterruptionReasonEnum fromValue(final String inValue) {
        for (JobInterruptionReasonEnum c : JobInterruptionReasonEnum.values()) {
            // Comparing the stored literal with inValue, and not the other way round, means a null
            // argument matches nothing instead of throwing NullPointerException; "unknownreason"
            // in lower case also matches nothing and ends in the exception below.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
