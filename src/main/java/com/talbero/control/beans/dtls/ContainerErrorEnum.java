package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerErrorEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ContainerErrorEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UnknownReason"/>
 *     &lt;enumeration value="ContainerAlreadyKnown"/>
 *     &lt;enumeration value="InvalidTier"/>
 *     &lt;enumeration value="TargetLocationBlockedByOtherContainers"/>
 *     &lt;enumeration value="TargetStackFull"/>
 *     &lt;enumeration value="UnknownLocation"/>
 *     &lt;enumeration value="UnknownContainer"/>
 *     &lt;enumeration value="StackBlocked"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ContainerErrorEnum", namespace = "kalmar.com/common/enums")
@XmlEnum
public enum ContainerErrorEnum {

    /**
     * UNKNOWN_REASON is a normal constant, and fromValue never returns it for unrecognised text.
     */
    @XmlEnumValue("UnknownReason")
    UNKNOWN_REASON("UnknownReason"),
    @XmlEnumValue("ContainerAlreadyKnown")
    CONTAINER_ALREADY_KNOWN("ContainerAlreadyKnown"),
    @XmlEnumValue("InvalidTier")
    INVALID_TIER("InvalidTier"),
    /**
     * The constant name splits the XML text at each capital, so
     * TARGET_LOCATION_BLOCKED_BY_OTHER_CONTAINERS is written
     * "TargetLocationBlockedByOtherContainers". Compare against value(), not name().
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
    STACK_BLOCKED("StackBlocked");
    private final String value;

    ContainerErrorEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Unmatched or null input throws IllegalArgumentException with the input as its message. A
     * caller reading an error code from outside must handle that rather than expect
     * UNKNOWN_REASON.
     */
    public static ContainerErrorEnum fromValue(String v) {
        for (ContainerErrorEnum c: ContainerErrorEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
