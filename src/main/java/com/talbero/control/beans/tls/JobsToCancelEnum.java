/*
 * Maps the choice of which jobs a cancel request covers to its XML literal and back. Only
 * SpecificJob exists, so value() always returns "SpecificJob" and fromValue accepts that one
 * string.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Which jobs of a CHE a CancelJobOrderRequest cancels.
 * <p>Each constant is written to XML as its literal, e.g. SpecificJob for SPECIFIC_JOB.
 */
@XmlType(name = "JobsToCancelEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum JobsToCancelEnum {

    /**
     * The sole constant: values() has length one, so the lookup loop makes a single comparison and
     * then either returns SPECIFIC_JOB or throws.
     */
    @XmlEnumValue("SpecificJob")
    SPECIFIC_JOB("SpecificJob");

    /** The exact XML literal of the constant. */
    private final String value;

    JobsToCancelEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "SpecificJob"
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
    public static JobsToCancelEnum fromValue(final String inValue) {
        for (JobsToCancelEnum c : JobsToCancelEnum.values()) {
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
