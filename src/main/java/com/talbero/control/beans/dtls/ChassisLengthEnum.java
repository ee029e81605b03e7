package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ChassisLengthEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ChassisLengthEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Feet20"/>
 *     &lt;enumeration value="Feet30"/>
 *     &lt;enumeration value="Feet40"/>
 *     &lt;enumeration value="Feet45"/>
 *     &lt;enumeration value="Feet48"/>
 *     &lt;enumeration value="Feet53"/>
 *     &lt;enumeration value="Feet60"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ChassisLengthEnum", namespace = "kalmar.com/common/enums")
@XmlEnum
public enum ChassisLengthEnum {

    @XmlEnumValue("Feet20")
    FEET_20("Feet20"),
    @XmlEnumValue("Feet30")
    FEET_30("Feet30"),
    @XmlEnumValue("Feet40")
    FEET_40("Feet40"),
    @XmlEnumValue("Feet45")
    FEET_45("Feet45"),
    @XmlEnumValue("Feet48")
    FEET_48("Feet48"),
    @XmlEnumValue("Feet53")
    FEET_53("Feet53"),
    @XmlEnumValue("Feet60")
    FEET_60("Feet60");
    private final String value;

    ChassisLengthEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. "feet20" or an unknown length throws
     * IllegalArgumentException, and null also throws, with a null message.
     */
    public static ChassisLengthEnum fromValue(String v) {
        for (ChassisLengthEnum c: ChassisLengthEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
