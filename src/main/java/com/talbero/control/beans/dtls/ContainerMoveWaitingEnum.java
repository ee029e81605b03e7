/*
 * Converts a list of waiting-reason codes between their XML strings and Java constants, in the
 * same way as the other enums in this package. Each constant passes its wire string to the
 * constructor, which keeps it in a final field. value() returns that field, and fromValue searches
 * the constants for an exact string match. JAXB does its own conversion through the @XmlEnumValue
 * annotations, so both paths depend on each annotation agreeing with its constructor argument.
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerMoveWaitingEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ContainerMoveWaitingEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UnknownReason"/>
 *     &lt;enumeration value="MoveNotChecked"/>
 *     &lt;enumeration value="ContainerNotOnTop"/>
 *     &lt;enumeration value="TargetStackIsFull"/>
 *     &lt;enumeration value="UnknownStack"/>
 *     &lt;enumeration value="WaitingOtherMove"/>
 *     &lt;enumeration value="OverlappingStacksHaveContainers"/>
 *     &lt;enumeration value="TargetStackBlocked"/>
 *     &lt;enumeration value="WaitingQCLocation"/>
 *     &lt;enumeration value="ReeferPendingPlugging"/>
 *     &lt;enumeration value="LaneNotSelected"/>
 *     &lt;enumeration value="GroundPrevented"/>
 *     &lt;enumeration value="CannotBlockOtherMove"/>
 *     &lt;enumeration value="PickPrevented"/>
 *     &lt;enumeration value="CannotBreakComposition"/>
 *     &lt;enumeration value="WaitingExternalCHE"/>
 *     &lt;enumeration value="MoveBypassed"/>
 *     &lt;enumeration value="WaitingForTrain"/>
 *     &lt;enumeration value="WaitingContainerForCategory"/>
 *     &lt;enumeration value="ReeferPendingPluggingOut"/>
 *     &lt;enumeration value="CannotBlockContainerInWorkQueueSequence"/>
 *     &lt;enumeration value="MovesInOtherWorkQueueHaveToGoFirst"/>
 *     &lt;enumeration value="OtherMoveInWorkQueueHasToGoFirst"/>
 *     &lt;enumeration value="ContainerOnHold"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ContainerMoveWaitingEnum", namespace = "kalmar.com/TOS/move/enums")
@XmlEnum
public enum ContainerMoveWaitingEnum {

    /**
     * The string "UnknownReason" is also used by ContainerMoveRejectedEnum.UNKNOWN_REASON, but the
     * two constants belong to different types. Each fromValue only returns constants of its own
     * enum.
     */
    @XmlEnumValue("UnknownReason")
    UNKNOWN_REASON("UnknownReason"),
    @XmlEnumValue("MoveNotChecked")
    MOVE_NOT_CHECKED("MoveNotChecked"),
    @XmlEnumValue("ContainerNotOnTop")
    CONTAINER_NOT_ON_TOP("ContainerNotOnTop"),
    @XmlEnumValue("TargetStackIsFull")
    TARGET_STACK_IS_FULL("TargetStackIsFull"),
    @XmlEnumValue("UnknownStack")
    UNKNOWN_STACK("UnknownStack"),
    @XmlEnumValue("WaitingOtherMove")
    WAITING_OTHER_MOVE("WaitingOtherMove"),
    @XmlEnumValue("OverlappingStacksHaveContainers")
    OVERLAPPING_STACKS_HAVE_CONTAINERS("OverlappingStacksHaveContainers"),
    @XmlEnumValue("TargetStackBlocked")
    TARGET_STACK_BLOCKED("TargetStackBlocked"),
    /**
     * Constant names do not always follow the wire text. Enum.valueOf("WaitingQCLocation") would
     * throw because it looks up by name(); use fromValue to convert from the XML string.
     */
    @XmlEnumValue("WaitingQCLocation")
    WAITING_QC_LOCATION("WaitingQCLocation"),
    @XmlEnumValue("ReeferPendingPlugging")
    REEFER_PENDING_PLUGGING("ReeferPendingPlugging"),
    @XmlEnumValue("LaneNotSelected")
    LANE_NOT_SELECTED("LaneNotSelected"),
    @XmlEnumValue("GroundPrevented")
    GROUND_PREVENTED("GroundPrevented"),
    @XmlEnumValue("CannotBlockOtherMove")
    CANNOT_BLOCK_OTHER_MOVE("CannotBlockOtherMove"),
    @XmlEnumValue("PickPrevented")
    PICK_PREVENTED("PickPrevented"),
    @XmlEnumValue("CannotBreakComposition")
    CANNOT_BREAK_COMPOSITION("CannotBreakComposition"),
    @XmlEnumValue("WaitingExternalCHE")
    WAITING_EXTERNAL_CHE("WaitingExternalCHE"),
    @XmlEnumValue("MoveBypassed")
    MOVE_BYPASSED("MoveBypassed"),
    @XmlEnumValue("WaitingForTrain")
    WAITING_FOR_TRAIN("WaitingForTrain"),
    @XmlEnumValue("WaitingContainerForCategory")
    WAITING_CONTAINER_FOR_CATEGORY("WaitingContainerForCategory"),
    /**
     * Matching is on the whole string, with no prefix matching. fromValue("ReeferPendingPlugging")
     * returns REEFER_PENDING_PLUGGING, and only the full "ReeferPendingPluggingOut" returns this
     * constant.
     */
    @XmlEnumValue("ReeferPendingPluggingOut")
    REEFER_PENDING_PLUGGING_OUT("ReeferPendingPluggingOut"),
    @XmlEnumValue("CannotBlockContainerInWorkQueueSequence")
    CANNOT_BLOCK_CONTAINER_IN_WORK_QUEUE_SEQUENCE("CannotBlockContainerInWorkQueueSequence"),
    @XmlEnumValue("MovesInOtherWorkQueueHaveToGoFirst")
    MOVES_IN_OTHER_WORK_QUEUE_HAVE_TO_GO_FIRST("MovesInOtherWorkQueueHaveToGoFirst"),
    @XmlEnumValue("OtherMoveInWorkQueueHasToGoFirst")
    OTHER_MOVE_IN_WORK_QUEUE_HAS_TO_GO_FIRST("OtherMoveInWorkQueueHasToGoFirst"),
    @XmlEnumValue("ContainerOnHold")
    CONTAINER_ON_HOLD("ContainerOnHold");
    /**
     * Holds the exact XML text for the constant; because it is final and assigned only in the
     * constructor, it cannot change after the class loads.
     */
    private final String value;

    ContainerMoveWaitingEnum(String v) {
        value = v;
    }

    /**
     * Returns the stored wire string: for example, MOVE_BYPASSED.value() gives "MoveBypassed".
     */
    public String value() {
        return value;
    }

    /**
     * Walks all twenty-four constants in declaration order using String.equals, so the cost grows
     * with list position and case must match exactly. A null argument never matches, since
     * equals(null) is false for every constant.
     */
    public static ContainerMoveWaitingEnum fromValue(String v) {
        for (ContainerMoveWaitingEnum c: ContainerMoveWaitingEnum .values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any unlisted, differently cased or null input ends here; the exception message is the
        // input string itself.
        throw new IllegalArgumentException(v);
    }

}
