package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobInterruptionReasonEnum.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="JobInterruptionReasonEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UnknownReason"/>
 *     &lt;enumeration value="NotAllowedToComplete"/>
 *     &lt;enumeration value="WaitingAccessToTransferArea"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 *
 */
@XmlType(name = "JobInterruptionReasonEnum", namespace = "kalmar.com/TOS/job/enums")
@XmlEnum
public enum JobInterruptionReasonEnum {

    /**
     * UnknownReason is also a wire string in the other reason enums, but each enum is its own
     * type. Move between them through value() and the other enum's fromValue.
     */
    @XmlEnumValue("UnknownReason")
    UNKNOWN_REASON("UnknownReason"),
    @XmlEnumValue("NotAllowedToComplete")
    NOT_ALLOWED_TO_COMPLETE("NotAllowedToComplete"),
    @XmlEnumValue("WaitingAccessToTransferArea")
    WAITING_ACCESS_TO_TRANSFER_AREA("WaitingAccessToTransferArea");
    private final String value;

    private JobInterruptionReasonEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive. Any other string, or null, throws
     * IllegalArgumentException.
     */
    public static JobInterruptionReasonEnum fromValue(String v) {
        for (JobInterruptionReasonEnum c: JobInterruptionReasonEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
