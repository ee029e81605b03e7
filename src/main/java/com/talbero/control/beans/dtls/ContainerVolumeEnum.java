/*
 * Maps the three container volume states to the exact strings used in XML, converting both ways
 * through value() and fromValue().
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerVolumeEnum.
 * 
 */
@XmlType(name = "ContainerVolumeEnum", namespace = "kalmar.com/common/enums")
@XmlEnum
public enum ContainerVolumeEnum {


    /**
     * Empty
     * 
     */
    @XmlEnumValue("Empty")
    EMPTY("Empty"),

    /**
     * Laden
     * 
     */
    @XmlEnumValue("Laden")
    LADEN("Laden"),

    /**
     * Full
     * 
     */
    @XmlEnumValue("Full")
    FULL("Full");
    private final String value;

    ContainerVolumeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive: "Laden" gives LADEN, while "laden" or null matches
     * nothing and ends in the IllegalArgumentException below.
     */
    public static ContainerVolumeEnum fromValue(String v) {
        for (ContainerVolumeEnum c: ContainerVolumeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
