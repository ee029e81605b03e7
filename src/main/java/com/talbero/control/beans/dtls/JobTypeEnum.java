/*
 * Lists the job types and maps each constant to its exact XML text, for example PICK to "Pick".
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "JobTypeEnum", namespace = "kalmar.com/TOS/job/enums")
@XmlEnum
public enum JobTypeEnum {

    @XmlEnumValue("Park")
    PARK("Park"),
    @XmlEnumValue("Pick")
    PICK("Pick"),
    @XmlEnumValue("Ground")
    GROUND("Ground"),
    @XmlEnumValue("Inspection")
    INSPECTION("Inspection"),
    @XmlEnumValue("Fuel")
    FUEL("Fuel"),
    @XmlEnumValue("Maintenance")
    MAINTENANCE("Maintenance");
    private final String value;

    JobTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans every constant with case-sensitive equals, so "pick" or null matches nothing and
     * throws IllegalArgumentException with the input as its message.
     */
    public static JobTypeEnum fromValue(String v) {
        for (JobTypeEnum c: JobTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
