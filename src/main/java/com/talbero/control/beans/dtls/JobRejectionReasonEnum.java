/*
 * Maps the schema's job-rejection reason strings to Java constants so JAXB can read and write
 * them, for example as the reasonCode of JobStatusRejected. Each constant carries its exact schema
 * string twice: once in @XmlEnumValue, which JAXB uses, and once in the constructor argument,
 * which value() and fromValue use. fromValue is the inverse of value(), so the two strings on each
 * constant must stay identical for a round trip to hold.
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobRejectionReasonEnum.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="JobRejectionReasonEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UnknownReason"/>
 *     &lt;enumeration value="CHERestrictionError"/>
 *     &lt;enumeration value="ContainerCarriedByVehicle"/>
 *     &lt;enumeration value="ContainerNotCarriedByVehicle"/>
 *     &lt;enumeration value="ContainerNotFound"/>
 *     &lt;enumeration value="ContainerNotOnTopOfStack"/>
 *     &lt;enumeration value="FromUIRejected"/>
 *     &lt;enumeration value="FromUIChassisNotThere"/>
 *     &lt;enumeration value="FromUIInvalidDoorDirection"/>
 *     &lt;enumeration value="FromUIInvalidChassis"/>
 *     &lt;enumeration value="InterruptionTimeout"/>
 *     &lt;enumeration value="InvalidCompositionOrder"/>
 *     &lt;enumeration value="InvalidDoorDirection"/>
 *     &lt;enumeration value="InvalidTier"/>
 *     &lt;enumeration value="StackBlocked"/>
 *     &lt;enumeration value="InvalidTargetStack"/>
 *     &lt;enumeration value="TransferAreaNotAvailable"/>
 *     &lt;enumeration value="CouldNotPickComposition"/>
 *     &lt;enumeration value="CouldNotPickContainer"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 *
 */
@XmlType(name = "JobRejectionReasonEnum", namespace = "kalmar.com/TOS/job/enums")
@XmlEnum
public enum JobRejectionReasonEnum {

    /**
     * Declaration order sets ordinal() and the scan order in fromValue, but no lookup here relies
     * on either.
     */
    @XmlEnumValue("UnknownReason")
    UNKNOWN_REASON("UnknownReason"),
    @XmlEnumValue("CHERestrictionError")
    CHE_RESTRICTION_ERROR("CHERestrictionError"),
    @XmlEnumValue("ContainerCarriedByVehicle")
    CONTAINER_CARRIED_BY_VEHICLE("ContainerCarriedByVehicle"),
    @XmlEnumValue("ContainerNotCarriedByVehicle")
    CONTAINER_NOT_CARRIED_BY_VEHICLE("ContainerNotCarriedByVehicle"),
    @XmlEnumValue("ContainerNotFound")
    CONTAINER_NOT_FOUND("ContainerNotFound"),
    @XmlEnumValue("ContainerNotOnTopOfStack")
    CONTAINER_NOT_ON_TOP_OF_STACK("ContainerNotOnTopOfStack"),
    @XmlEnumValue("FromUIRejected")
    FROM_UI_REJECTED("FromUIRejected"),
    @XmlEnumValue("FromUIChassisNotThere")
    FROM_UI_CHASSIS_NOT_THERE("FromUIChassisNotThere"),
    @XmlEnumValue("FromUIInvalidDoorDirection")
    FROM_UI_INVALID_DOOR_DIRECTION("FromUIInvalidDoorDirection"),
    @XmlEnumValue("FromUIInvalidChassis")
    FROM_UI_INVALID_CHASSIS("FromUIInvalidChassis"),
    @XmlEnumValue("InterruptionTimeout")
    INTERRUPTION_TIMEOUT("InterruptionTimeout"),
    @XmlEnumValue("InvalidCompositionOrder")
    INVALID_COMPOSITION_ORDER("InvalidCompositionOrder"),
    @XmlEnumValue("InvalidDoorDirection")
    INVALID_DOOR_DIRECTION("InvalidDoorDirection"),
    @XmlEnumValue("InvalidTier")
    INVALID_TIER("InvalidTier"),
    @XmlEnumValue("StackBlocked")
    STACK_BLOCKED("StackBlocked"),
    @XmlEnumValue("InvalidTargetStack")
    INVALID_TARGET_STACK("InvalidTargetStack"),
    @XmlEnumValue("TransferAreaNotAvailable")
    TRANSFER_AREA_NOT_AVAILABLE("TransferAreaNotAvailable"),
    @XmlEnumValue("CouldNotPickComposition")
    COULD_NOT_PICK_COMPOSITION("CouldNotPickComposition"),
    @XmlEnumValue("CouldNotPickContainer")
    COULD_NOT_PICK_CONTAINER("CouldNotPickContainer");
    /**
     * Holds the case-sensitive wire string, such as "InvalidTier" for INVALID_TIER.
     */
    private final String value;

    private JobRejectionReasonEnum(String v) {
        value = v;
    }

    /**
     * Returns the schema string, not name(): INVALID_TIER gives "InvalidTier".
     */
    public String value() {
        return value;
    }

    /**
     * Compares the input against each constant's string in declaration order with case-sensitive
     * equals, so "StackBlocked" returns STACK_BLOCKED while "stackblocked" matches nothing.
     */
    public static JobRejectionReasonEnum fromValue(String v) {
        for (JobRejectionReasonEnum c: JobRejectionReasonEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for any string outside the list and also for null, since equals(null) is false
        // for every constant; the exception message is the rejected input.
        throw new IllegalArgumentException(v);
    }

}
