package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerMoveTypeEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ContainerMoveTypeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Rehandle"/>
 *     &lt;enumeration value="Shuffle"/>
 *     &lt;enumeration value="Productive"/>
 *     &lt;enumeration value="Housekeeping"/>
 *     &lt;enumeration value="Visualization"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ContainerMoveTypeEnum", namespace = "kalmar.com/TOS/move/enums")
@XmlEnum
public enum ContainerMoveTypeEnum {

    @XmlEnumValue("Rehandle")
    REHANDLE("Rehandle"),
    @XmlEnumValue("Shuffle")
    SHUFFLE("Shuffle"),
    @XmlEnumValue("Productive")
    PRODUCTIVE("Productive"),
    @XmlEnumValue("Housekeeping")
    HOUSEKEEPING("Housekeeping"),
    @XmlEnumValue("Visualization")
    VISUALIZATION("Visualization");
    private final String value;

    ContainerMoveTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is case-sensitive and exact, so "rehandle", unknown text or null throws
     * IllegalArgumentException.
     */
    public static ContainerMoveTypeEnum fromValue(String v) {
        for (ContainerMoveTypeEnum c: ContainerMoveTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
