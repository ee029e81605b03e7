/*
 * Maps each job status the TLS reports to its exact XML literal and back. JAXB relies on the
 * XmlEnumValue annotations, while value and fromValue offer the same mapping to other code, so
 * both strings of a constant must be kept equal.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * State of a job as the TLS reports it in a JobEvent.
 * <p>Each constant is written to XML as its literal, e.g. Queued for QUEUED.
 */
@XmlType(name = "JobStatusEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum JobStatusEnum {

    @XmlEnumValue("Queued")
    QUEUED("Queued"),
    @XmlEnumValue("Processing")
    PROCESSING("Processing"),
    @XmlEnumValue("Cancelling")
    CANCELLING("Cancelling"),
    @XmlEnumValue("Cancelled")
    CANCELLED("Cancelled"),
    @XmlEnumValue("Completed")
    COMPLETED("Completed"),
    /**
     * COMPLETED_WITH_DEVIATION has its own literal, so code that tests only for COMPLETED does not
     * see it; fromValue("CompletedWithDeviation") returns this constant, not COMPLETED.
     */
    @XmlEnumValue("CompletedWithDeviation")
    COMPLETED_WITH_DEVIATION("CompletedWithDeviation");

    /** The exact XML literal of the constant. */
    private final String value;

    JobStatusEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "Queued"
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
    public static JobStatusEnum fromValue(final String inValue) {
        for (JobStatusEnum c : JobStatusEnum.values()) {
            // Case-sensitive match on the literal: fromValue("Queued") returns QUEUED, but the
            // constant name "QUEUED" matches no literal and throws, and valueOf is the lookup for
            // names.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
