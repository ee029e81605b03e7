/*
 * Maps the five job states of the XML schema to Java constants. value gives the literal to write,
 * and fromValue resolves a literal read from the XML back to its constant.
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobStatusEnum.
 */
@XmlType(name = "JobStatusEnum", namespace = "kalmar.com/TOS/job/enums")
@XmlEnum
public enum JobStatusEnum {

    @XmlEnumValue("Queued")
    QUEUED("Queued"),
    @XmlEnumValue("Processing")
    PROCESSING("Processing"),
    @XmlEnumValue("Cancelling")
    CANCELLING("Cancelling"),
    @XmlEnumValue("Cancelled")
    CANCELLED("Cancelled"),
    @XmlEnumValue("Completed")
    COMPLETED("Completed");

    /**
     * The literal as spelled in the XML, with a capital first letter, such as "Queued".
     */
    private final String value;

    JobStatusEnum(String v) {
        value = v;
    }

    /**
     * @return the literal written in the XML.
     */
    public String value() {
        return value;
    }

    /**
     * @param v the literal read from the XML.
     * @return the constant whose literal it is.
     */
    public static JobStatusEnum fromValue(String v) {
        // Linear scan in declaration order; for example "Cancelling" matches CANCELLING on the
        // third step.
        for (JobStatusEnum c: JobStatusEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Unknown literals, wrong case or null end here, with the literal itself as the message.
        throw new IllegalArgumentException(v);
    }

}
