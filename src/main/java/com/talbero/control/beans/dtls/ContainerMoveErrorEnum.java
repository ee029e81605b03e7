/*
 * Reason codes for a failed container move request. Each constant keeps the exact string used in
 * XML, and the two methods convert between that string and the constant.
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ContainerMoveErrorEnum", namespace = "kalmar.com/TOS/move/enums")
@XmlEnum
public enum ContainerMoveErrorEnum {

    @XmlEnumValue("UnknownReason")
    UNKNOWN_REASON("UnknownReason"),
    @XmlEnumValue("ContainerMoveAlreadyExistsWithMoveId")
    CONTAINER_MOVE_ALREADY_EXISTS_WITH_MOVE_ID("ContainerMoveAlreadyExistsWithMoveId"),
    @XmlEnumValue("TargetReachedCancelNotPossible")
    TARGET_REACHED_CANCEL_NOT_POSSIBLE("TargetReachedCancelNotPossible"),
    @XmlEnumValue("GivenMoveIdNotKnown")
    GIVEN_MOVE_ID_NOT_KNOWN("GivenMoveIdNotKnown"),
    @XmlEnumValue("ContainerMoveDoesNotExistAsActive")
    CONTAINER_MOVE_DOES_NOT_EXIST_AS_ACTIVE("ContainerMoveDoesNotExistAsActive"),
    @XmlEnumValue("GivenWorkQueueIdNotKnown")
    GIVEN_WORK_QUEUE_ID_NOT_KNOWN("GivenWorkQueueIdNotKnown"),
    @XmlEnumValue("CannotCompleteNonVisualizedMove")
    CANNOT_COMPLETE_NON_VISUALIZED_MOVE("CannotCompleteNonVisualizedMove");
    private final String value;

    ContainerMoveErrorEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose string equals v
     * exactly, with case counted. For example, "GivenMoveIdNotKnown" gives
     * GIVEN_MOVE_ID_NOT_KNOWN, while "givenmoveidnotknown" or null falls through to the exception.
     */
    public static ContainerMoveErrorEnum fromValue(String v) {
        for (ContainerMoveErrorEnum c: ContainerMoveErrorEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // The message is the rejected input itself. For null input the message is null.
        throw new IllegalArgumentException(v);
    }

}
