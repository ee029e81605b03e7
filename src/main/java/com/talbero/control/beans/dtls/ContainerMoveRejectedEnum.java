/*
 * Maps a fixed set of reason codes between their XML string form and Java enum constants. Each
 * constant stores its wire string in a final field. JAXB reads and writes that string through the
 * @XmlEnumValue annotations, and callers read it through value(). fromValue does the reverse
 * lookup by exact match and rejects any string not in the list.
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerMoveRejectedEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ContainerMoveRejectedEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UnknownReason"/>
 *     &lt;enumeration value="ContainerMovesNotInSequence"/>
 *     &lt;enumeration value="FromUIChassisNotThere"/>
 *     &lt;enumeration value="FromUIInvalidTruckDefinition"/>
 *     &lt;enumeration value="FromUIInvalidDoorOrientation"/>
 *     &lt;enumeration value="FromUIJobRejected"/>
 *     &lt;enumeration value="FromUIMoveRejected"/>
 *     &lt;enumeration value="InvalidTruckDefinition"/>
 *     &lt;enumeration value="InvalidDoorOrientation"/>
 *     &lt;enumeration value="LocationNotOnMap"/>
 *     &lt;enumeration value="StackNotAllowedForGrounding"/>
 *     &lt;enumeration value="UnsupportedEndToEndMove"/>
 *     &lt;enumeration value="MultipleContainersFound"/>
 *     &lt;enumeration value="FailedToPickAsTwin"/>
 *     &lt;enumeration value="FailedToGroundAsTwin"/>
 *     &lt;enumeration value="StackBlocked"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ContainerMoveRejectedEnum", namespace = "kalmar.com/TOS/move/enums")
@XmlEnum
public enum ContainerMoveRejectedEnum {

    /**
     * The annotation text and the constructor argument must be the same string for each constant.
     * JAXB uses the annotation, while value() and fromValue use the field, so a mismatch would
     * make XML binding and manual lookup disagree.
     */
    @XmlEnumValue("UnknownReason")
    UNKNOWN_REASON("UnknownReason"),
    @XmlEnumValue("ContainerMovesNotInSequence")
    CONTAINER_MOVES_NOT_IN_SEQUENCE("ContainerMovesNotInSequence"),
    @XmlEnumValue("FromUIChassisNotThere")
    FROM_UI_CHASSIS_NOT_THERE("FromUIChassisNotThere"),
    @XmlEnumValue("FromUIInvalidTruckDefinition")
    FROM_UI_INVALID_TRUCK_DEFINITION("FromUIInvalidTruckDefinition"),
    @XmlEnumValue("FromUIInvalidDoorOrientation")
    FROM_UI_INVALID_DOOR_ORIENTATION("FromUIInvalidDoorOrientation"),
    @XmlEnumValue("FromUIJobRejected")
    FROM_UI_JOB_REJECTED("FromUIJobRejected"),
    @XmlEnumValue("FromUIMoveRejected")
    FROM_UI_MOVE_REJECTED("FromUIMoveRejected"),
    @XmlEnumValue("InvalidTruckDefinition")
    INVALID_TRUCK_DEFINITION("InvalidTruckDefinition"),
    @XmlEnumValue("InvalidDoorOrientation")
    INVALID_DOOR_ORIENTATION("InvalidDoorOrientation"),
    @XmlEnumValue("LocationNotOnMap")
    LOCATION_NOT_ON_MAP("LocationNotOnMap"),
    @XmlEnumValue("StackNotAllowedForGrounding")
    STACK_NOT_ALLOWED_FOR_GROUNDING("StackNotAllowedForGrounding"),
    @XmlEnumValue("UnsupportedEndToEndMove")
    UNSUPPORTED_END_TO_END_MOVE("UnsupportedEndToEndMove"),
    @XmlEnumValue("MultipleContainersFound")
    MULTIPLE_CONTAINERS_FOUND("MultipleContainersFound"),
    @XmlEnumValue("FailedToPickAsTwin")
    FAILED_TO_PICK_AS_TWIN("FailedToPickAsTwin"),
    @XmlEnumValue("FailedToGroundAsTwin")
    FAILED_TO_GROUND_AS_TWIN("FailedToGroundAsTwin"),
    @XmlEnumValue("StackBlocked")
    STACK_BLOCKED("StackBlocked");
    /**
     * Set once per constant when the enum class loads and never changed; it is the only state the
     * enum carries.
     */
    private final String value;

    ContainerMoveRejectedEnum(String v) {
        value = v;
    }

    /**
     * Returns the wire string, not name(): for example, STACK_BLOCKED.value() gives
     * "StackBlocked".
     */
    public String value() {
        return value;
    }

    /**
     * Scans values() in declaration order and compares with String.equals, so matching is
     * case-sensitive: "StackBlocked" returns STACK_BLOCKED, but "stackblocked" finds nothing. A
     * null argument also finds nothing, because equals(null) is false for every constant.
     */
    public static ContainerMoveRejectedEnum fromValue(String v) {
        for (ContainerMoveRejectedEnum c: ContainerMoveRejectedEnum .values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached only after all sixteen constants fail to match; the unmatched input, possibly
        // null, becomes the exception message.
        throw new IllegalArgumentException(v);
    }

}
