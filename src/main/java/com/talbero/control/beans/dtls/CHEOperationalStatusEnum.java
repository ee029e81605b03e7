package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 CHE Operational mode.
 *             
 * 
 * <p>Java class for CHEOperationalStatusEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="CHEOperationalStatusEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Operational"/>
 *     &lt;enumeration value="Hibernating"/>
 *     &lt;enumeration value="NonOperational"/>
 *     &lt;enumeration value="Off"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CHEOperationalStatusEnum", namespace = "kalmar.com/TOS/common/enums")
@XmlEnum
public enum CHEOperationalStatusEnum {


    /**
     * 
     *                         Logical TOS: The CHE is operational.
     *                         Physical CHE: The CHE is turned on and accepts jobs.
     *                     
     * 
     */
    @XmlEnumValue("Operational")
    OPERATIONAL("Operational"),

    /**
     * 
     *                         Logical TOS: The CHE is out of work.
     *                         Physical CHE: The CHE is turned on, ready to receive jobs, but currently does not have any work.
     *                     
     * 
     */
    @XmlEnumValue("Hibernating")
    HIBERNATING("Hibernating"),

    /**
     * 
     *                         Logical TOS: The CHE is detached from TOS and does not accept jobs.
     *                         Physical CHE: The CHE is turned on, but does not perform any work at the moment.
     *                     
     * 
     */
    @XmlEnumValue("NonOperational")
    NON_OPERATIONAL("NonOperational"),

    /**
     * 
     *                         Logical TOS: The CHE is turned off and not connected to TOS.
     *                         Physical CHE: The CHE is turned off.
     *                     
     * 
     */
    @XmlEnumValue("Off")
    OFF("Off");
    /**
     * Schema literal per constant. NON_OPERATIONAL maps to "NonOperational", so name() and value()
     * are not interchangeable.
     */
    private final String value;

    CHEOperationalStatusEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear search over the four constants using exact, case-sensitive equals.
     */
    public static CHEOperationalStatusEnum fromValue(String v) {
        for (CHEOperationalStatusEnum c: CHEOperationalStatusEnum.values()) {
            // Called on the constant's value, so a null argument compares false rather than
            // throwing NullPointerException.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for null or any unlisted literal. The message is the rejected input, or null for
        // a null argument.
        throw new IllegalArgumentException(v);
    }

}
