/*
 * Reason codes carried by an interrupted container move status. Each constant stores its XML
 * string, and value() and fromValue map between the constant and that string.
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ContainerMoveInterruptedEnum", namespace = "kalmar.com/TOS/move/enums")
@XmlEnum
public enum ContainerMoveInterruptedEnum {

    /**
     * "UnknownReason" is also a string in the move error enum, but the two constants are separate
     * types and can't be swapped.
     */
    @XmlEnumValue("UnknownReason")
    UNKNOWN_REASON("UnknownReason"),
    @XmlEnumValue("NoMoveForContainerAbove")
    NO_MOVE_FOR_CONTAINER_ABOVE("NoMoveForContainerAbove"),
    @XmlEnumValue("NoMoveForContainerOnOverlappingStack")
    NO_MOVE_FOR_CONTAINER_ON_OVERLAPPING_STACK("NoMoveForContainerOnOverlappingStack"),
    @XmlEnumValue("NoMoveForContainerOnFullStack")
    NO_MOVE_FOR_CONTAINER_ON_FULL_STACK("NoMoveForContainerOnFullStack"),
    @XmlEnumValue("NotAllowedToDispatch")
    NOT_ALLOWED_TO_DISPATCH("NotAllowedToDispatch"),
    @XmlEnumValue("TargetPositionNotFeasible")
    TARGET_POSITION_NOT_FEASIBLE("TargetPositionNotFeasible"),
    @XmlEnumValue("BlockedByContainerAboveLaterInWorkQueueSequence")
    BLOCKED_BY_CONTAINER_ABOVE_LATER_IN_WORK_QUEUE_SEQUENCE("BlockedByContainerAboveLaterInWorkQueueSequence"),
    @XmlEnumValue("ReeferPluggedIn")
    REEFER_PLUGGED_IN("ReeferPluggedIn"),
    @XmlEnumValue("TargetPositionUnavailable")
    TARGET_POSITION_UNAVAILABLE("TargetPositionUnavailable");
    private final String value;

    ContainerMoveInterruptedEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear, case-sensitive match on the stored strings. "ReeferPluggedIn" returns
     * REEFER_PLUGGED_IN. Any string not listed, including null or one that differs only in case,
     * reaches the throw instead of returning null.
     */
    public static ContainerMoveInterruptedEnum fromValue(String v) {
        for (ContainerMoveInterruptedEnum c: ContainerMoveInterruptedEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
