/*
 * Lists the reasons a container request can be refused, each mapped to a camel-case XML literal.
 * JAXB uses the annotations when reading a refusal, and code holding the raw string converts it
 * with fromValue(), which throws on any literal not listed here. Adding a reason means adding both
 * the annotation and the matching constructor argument.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Why the TLS refused a container request.
 * <p>Each constant is written to XML as its literal, e.g. ContainerAlreadyKnown for CONTAINER_ALREADY_KNOWN.
 */
@XmlType(name = "ContainerErrorReasonEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum ContainerErrorReasonEnum {

    /**
     * Each annotation literal must be identical to its constructor argument, otherwise value() and
     * fromValue() disagree with what JAXB reads.
     */
    @XmlEnumValue("ContainerAlreadyKnown")
    CONTAINER_ALREADY_KNOWN("ContainerAlreadyKnown"),
    @XmlEnumValue("InvalidTier")
    INVALID_TIER("InvalidTier"),
    /**
     * The literal is the full camel-case phrase, and fromValue() only matches it character for
     * character.
     */
    @XmlEnumValue("TargetLocationBlockedByOtherContainers")
    TARGET_LOCATION_BLOCKED_BY_OTHER_CONTAINERS("TargetLocationBlockedByOtherContainers"),
    @XmlEnumValue("TargetStackFull")
    TARGET_STACK_FULL("TargetStackFull"),
    @XmlEnumValue("UnknownLocation")
    UNKNOWN_LOCATION("UnknownLocation"),
    @XmlEnumValue("UnknownContainer")
    UNKNOWN_CONTAINER("UnknownContainer"),
    @XmlEnumValue("StackBlocked")
    STACK_BLOCKED("StackBlocked"),
    @XmlEnumValue("MultipleContainersFound")
    MULTIPLE_CONTAINERS_FOUND("MultipleContainersFound");

    /** The exact XML literal of the constant. */
    private final String value;

    ContainerErrorReasonEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "ContainerAlreadyKnown"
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
    public static ContainerErrorReasonEnum fromValue(final String inValue) {
        for (ContainerErrorReasonEnum c : ContainerErrorReasonEnum.values()) {
            // A lookup scans all eight constants in declaration order.
            // fromValue("MultipleContainersFound") returns on the last comparison, and an unknown
            // literal throws after all eight have failed.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
