package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ChassisTypeEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ChassisTypeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="RoadTruck"/>
 *     &lt;enumeration value="Flatbed"/>
 *     &lt;enumeration value="Bombcart"/>
 *     &lt;enumeration value="Cassette"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ChassisTypeEnum", namespace = "kalmar.com/common/enums")
@XmlEnum
public enum ChassisTypeEnum {

    @XmlEnumValue("RoadTruck")
    ROAD_TRUCK("RoadTruck"),
    @XmlEnumValue("Flatbed")
    FLATBED("Flatbed"),
    @XmlEnumValue("Bombcart")
    BOMBCART("Bombcart"),
    @XmlEnumValue("Cassette")
    CASSETTE("Cassette");
    private final String value;

    ChassisTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Unmatched or null input throws IllegalArgumentException; there is no fallback constant.
     */
    public static ChassisTypeEnum fromValue(String v) {
        for (ChassisTypeEnum c: ChassisTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
