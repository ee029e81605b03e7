package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobErrorEnum.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="JobErrorEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UnknownReason"/>
 *     &lt;enumeration value="CHENotAvailable"/>
 *     &lt;enumeration value="InvalidTarget"/>
 *     &lt;enumeration value="InvalidTargetContainer"/>
 *     &lt;enumeration value="JobCancelling"/>
 *     &lt;enumeration value="PNRPassedUpdateNotPossible"/>
 *     &lt;enumeration value="UnknownCHE"/>
 *     &lt;enumeration value="UnknownLocation"/>
 *     &lt;enumeration value="WrongControlEntity"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 *
 */
@XmlType(name = "JobErrorEnum", namespace = "kalmar.com/TOS/job/enums")
@XmlEnum
public enum JobErrorEnum {

    /**
     * Each constant's XmlEnumValue and constructor string must stay identical. JAXB uses the
     * annotation, while value() and fromValue use the field.
     */
    @XmlEnumValue("UnknownReason")
    UNKNOWN_REASON("UnknownReason"),
    @XmlEnumValue("CHENotAvailable")
    CHE_NOT_AVAILABLE("CHENotAvailable"),
    @XmlEnumValue("InvalidTarget")
    INVALID_TARGET("InvalidTarget"),
    @XmlEnumValue("InvalidTargetContainer")
    INVALID_TARGET_CONTAINER("InvalidTargetContainer"),
    @XmlEnumValue("JobCancelling")
    JOB_CANCELLING("JobCancelling"),
    @XmlEnumValue("PNRPassedUpdateNotPossible")
    PNR_PASSED_UPDATE_NOT_POSSIBLE("PNRPassedUpdateNotPossible"),
    @XmlEnumValue("UnknownCHE")
    UNKNOWN_CHE("UnknownCHE"),
    @XmlEnumValue("UnknownLocation")
    UNKNOWN_LOCATION("UnknownLocation"),
    @XmlEnumValue("WrongControlEntity")
    WRONG_CONTROL_ENTITY("WrongControlEntity");
    /**
     * This holds the wire string, which differs from name(). For example, CHE_NOT_AVAILABLE maps
     * to CHENotAvailable.
     */
    private final String value;

    private JobErrorEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive. An unknown string throws IllegalArgumentException
     * with that string as its message. Null matches nothing and throws with a null message.
     */
    public static JobErrorEnum fromValue(String v) {
        for (JobErrorEnum c: JobErrorEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
