/*
 * Lists the reasons the TLS can give for rejecting a job and converts between each constant and
 * its XML literal. JAXB converts through the XmlEnumValue annotations, while value and fromValue
 * give the same mapping to other code, so the two strings of a constant must stay equal. Both
 * directions are exact and case-sensitive, and fromValue scans the constants in declaration order.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Reason the TLS gives for rejecting a job.
 * <p>Each constant is written to XML as its literal, e.g. UnknownReason for UNKNOWN_REASON.
 */
@XmlType(name = "JobRejectionReasonEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum JobRejectionReasonEnum {

    /**
     * Declaration order fixes ordinal(), compareTo and the order in which fromValue compares.
     * Because the 27 literals are distinct, reordering changes only how many comparisons a lookup
     * takes, at most 27.
     */
    @XmlEnumValue("UnknownReason")
    UNKNOWN_REASON("UnknownReason"),
    @XmlEnumValue("CHERestrictionError")
    CHE_RESTRICTION_ERROR("CHERestrictionError"),
    /**
     * CONTAINER_CARRIED_BY_VEHICLE and CONTAINER_NOT_CARRIED_BY_VEHICLE are opposite conditions
     * with separate literals, and fromValue tells them apart only by the exact string.
     */
    @XmlEnumValue("ContainerCarriedByVehicle")
    CONTAINER_CARRIED_BY_VEHICLE("ContainerCarriedByVehicle"),
    @XmlEnumValue("ContainerNotCarriedByVehicle")
    CONTAINER_NOT_CARRIED_BY_VEHICLE("ContainerNotCarriedByVehicle"),
    @XmlEnumValue("ContainerNotFound")
    CONTAINER_NOT_FOUND("ContainerNotFound"),
    @XmlEnumValue("ContainerNotOnTopOfStack")
    CONTAINER_NOT_ON_TOP_OF_STACK("ContainerNotOnTopOfStack"),
    @XmlEnumValue("ContainerDoesNotFitToStack")
    CONTAINER_DOES_NOT_FIT_TO_STACK("ContainerDoesNotFitToStack"),
    @XmlEnumValue("CouldNotPickAsTwin")
    COULD_NOT_PICK_AS_TWIN("CouldNotPickAsTwin"),
    @XmlEnumValue("CouldNotPickContainer")
    COULD_NOT_PICK_CONTAINER("CouldNotPickContainer"),
    /**
     * The four FromUI constants keep the prefix in their literal: fromValue("InvalidChassis")
     * matches nothing and throws, and only "FromUIInvalidChassis" maps to FROM_UI_INVALID_CHASSIS.
     */
    @XmlEnumValue("FromUIChassisNotThere")
    FROM_UI_CHASSIS_NOT_THERE("FromUIChassisNotThere"),
    @XmlEnumValue("FromUIInvalidChassis")
    FROM_UI_INVALID_CHASSIS("FromUIInvalidChassis"),
    @XmlEnumValue("FromUIInvalidDoorDirection")
    FROM_UI_INVALID_DOOR_DIRECTION("FromUIInvalidDoorDirection"),
    @XmlEnumValue("FromUIRejected")
    FROM_UI_REJECTED("FromUIRejected"),
    @XmlEnumValue("InterruptionTimeout")
    INTERRUPTION_TIMEOUT("InterruptionTimeout"),
    @XmlEnumValue("InvalidCompositionOrder")
    INVALID_COMPOSITION_ORDER("InvalidCompositionOrder"),
    @XmlEnumValue("InvalidContainerCarriedByVehicle")
    INVALID_CONTAINER_CARRIED_BY_VEHICLE("InvalidContainerCarriedByVehicle"),
    @XmlEnumValue("InvalidDoorDirection")
    INVALID_DOOR_DIRECTION("InvalidDoorDirection"),
    @XmlEnumValue("InvalidStackDuringExecution")
    INVALID_STACK_DURING_EXECUTION("InvalidStackDuringExecution"),
    @XmlEnumValue("InvalidTier")
    INVALID_TIER("InvalidTier"),
    @XmlEnumValue("NeighbourStackTooHigh")
    NEIGHBOUR_STACK_TOO_HIGH("NeighbourStackTooHigh"),
    /**
     * The literal keeps its lowercase "in" and the constant name follows it as AVAILABLEIN;
     * fromValue needs the string exactly as written, so
     * "NoIdentifiedContainerAvailableInBackreach" would throw.
     */
    @XmlEnumValue("NoIdentifiedContainerAvailableinBackreach")
    NO_IDENTIFIED_CONTAINER_AVAILABLEIN_BACKREACH("NoIdentifiedContainerAvailableinBackreach"),
    @XmlEnumValue("StackBlocked")
    STACK_BLOCKED("StackBlocked"),
    @XmlEnumValue("StackNotAllowedForGrounding")
    STACK_NOT_ALLOWED_FOR_GROUNDING("StackNotAllowedForGrounding"),
    @XmlEnumValue("StackTooHigh")
    STACK_TOO_HIGH("StackTooHigh"),
    @XmlEnumValue("TargetStackNotReachable")
    TARGET_STACK_NOT_REACHABLE("TargetStackNotReachable"),
    @XmlEnumValue("TransferAreaNotAvailable")
    TRANSFER_AREA_NOT_AVAILABLE("TransferAreaNotAvailable"),
    @XmlEnumValue("UnknownDoorDirection")
    UNKNOWN_DOOR_DIRECTION("UnknownDoorDirection");

    /** The exact XML literal of the constant. */
    private final String value;

    JobRejectionReasonEnum(final String inValue) {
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
    public static JobRejectionReasonEnum fromValue(final String inValue) {
        // Linear scan over all 27 constants. A literal that matches none, null included, falls
        // through to the exception, whose message is the given string, or null for a null
        // argument.
        for (JobRejectionReasonEnum c : JobRejectionReasonEnum.values()) {
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
