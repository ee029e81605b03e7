/*
 * Maps each kind of job step, carried in JobStep's Type attribute, to its XML literal and back.
 * JAXB uses the XmlEnumValue annotations, while value and fromValue give the same mapping to other
 * code, so the two strings of each constant must stay equal.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of a job step: what the CHE does at the step's target.
 * <p>Each constant is written to XML as its literal, e.g. Pick for PICK.
 */
@XmlType(name = "JobTypeEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum JobTypeEnum {

    @XmlEnumValue("Pick")
    PICK("Pick"),
    @XmlEnumValue("Ground")
    GROUND("Ground"),
    @XmlEnumValue("Park")
    PARK("Park"),
    @XmlEnumValue("Maintenance")
    MAINTENANCE("Maintenance"),
    @XmlEnumValue("Fuel")
    FUEL("Fuel");

    /** The exact XML literal of the constant. */
    private final String value;

    JobTypeEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "Pick"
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
    public static JobTypeEnum fromValue(final String inValue) {
        for (JobTypeEnum c : JobTypeEnum.values()) {
            // fromValue("Pick") returns PICK after one comparison, while "pick" or "PICK" matches
            // none of the five literals and throws.
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
