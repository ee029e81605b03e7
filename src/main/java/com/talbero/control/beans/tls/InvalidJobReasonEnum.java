/*
 * Enum of job rejection reasons whose constants map one-to-one to XML literals via XmlEnumValue.
 * Each constant also stores the same literal, so value() and fromValue() can convert without JAXB.
 * The annotation text and the constructor argument must stay equal, or JAXB and fromValue() would
 * disagree about the literal.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Why the TLS refused a job request, as carried by an ErrorJob.
 * <p>Each constant is written to XML as its literal, e.g. CHENotAvailable for CHE_NOT_AVAILABLE.
 */
@XmlType(name = "InvalidJobReasonEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum InvalidJobReasonEnum {

    /**
     * Adding a constant needs both the XmlEnumValue and the identical constructor string. values()
     * returns the constants in this declaration order.
     */
    @XmlEnumValue("UnknownReason")
    UNKNOWN_REASON("UnknownReason"),
    @XmlEnumValue("CHENotAvailable")
    CHE_NOT_AVAILABLE("CHENotAvailable"),
    @XmlEnumValue("UnknownCHE")
    UNKNOWN_CHE("UnknownCHE"),
    @XmlEnumValue("WrongControlEntity")
    WRONG_CONTROL_ENTITY("WrongControlEntity"),
    @XmlEnumValue("NoContainer")
    NO_CONTAINER("NoContainer"),
    @XmlEnumValue("InvalidTargetContainer")
    INVALID_TARGET_CONTAINER("InvalidTargetContainer"),
    @XmlEnumValue("InvalidTarget")
    INVALID_TARGET("InvalidTarget"),
    @XmlEnumValue("InvalidTargetOnChassis")
    INVALID_TARGET_ON_CHASSIS("InvalidTargetOnChassis"),
    @XmlEnumValue("UnknownLocation")
    UNKNOWN_LOCATION("UnknownLocation"),
    @XmlEnumValue("JobsCancelling")
    JOBS_CANCELLING("JobsCancelling"),
    @XmlEnumValue("TargetReachedUpdateNotPossible")
    TARGET_REACHED_UPDATE_NOT_POSSIBLE("TargetReachedUpdateNotPossible");

    /** The exact XML literal of the constant. */
    private final String value;

    /**
     * The constructor only copies the literal, so a constant's value() is exactly the string given
     * here.
     */
    InvalidJobReasonEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "CHENotAvailable"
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
    public static InvalidJobReasonEnum fromValue(final String inValue) {
        // Linear scan over the constants in declaration order, e.g. fromValue("UnknownCHE")
        // returns UNKNOWN_CHE on the third pass.
        for (InvalidJobReasonEnum c : InvalidJobReasonEnum.values()) {
            // Calls equals on the stored literal, so a null argument fails every match instead of
            // throwing a NullPointerException. "unknownche" also fails, because equals is
            // case-sensitive.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        // Reached only when no literal matched. The argument becomes the exception message, which
        // is null for a null argument.
        throw new IllegalArgumentException(inValue);
    }

}
