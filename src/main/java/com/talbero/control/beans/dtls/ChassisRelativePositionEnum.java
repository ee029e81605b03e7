package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ChassisRelativePositionEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ChassisRelativePositionEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Front"/>
 *     &lt;enumeration value="Back"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ChassisRelativePositionEnum", namespace = "kalmar.com/common/enums")
@XmlEnum
public enum ChassisRelativePositionEnum {

    /**
     * There are only two XML forms, "Front" and "Back". name() gives FRONT or BACK, which is not
     * the XML text.
     */
    @XmlEnumValue("Front")
    FRONT("Front"),
    @XmlEnumValue("Back")
    BACK("Back");
    private final String value;

    ChassisRelativePositionEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is case-sensitive: "front" or null throws IllegalArgumentException instead of
     * returning a default.
     */
    public static ChassisRelativePositionEnum fromValue(String v) {
        for (ChassisRelativePositionEnum c: ChassisRelativePositionEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
