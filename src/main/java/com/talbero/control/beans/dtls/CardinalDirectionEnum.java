package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 Defines the cardinal direction.
 *             
 * 
 * <p>Java class for CardinalDirectionEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="CardinalDirectionEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="North"/>
 *     &lt;enumeration value="East"/>
 *     &lt;enumeration value="South"/>
 *     &lt;enumeration value="West"/>
 *     &lt;enumeration value="Unknown"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CardinalDirectionEnum", namespace = "kalmar.com/common/enums")
@XmlEnum
public enum CardinalDirectionEnum {


    /**
     * 
     *                         The direction points north.
     *                     
     * 
     */
    @XmlEnumValue("North")
    NORTH("North"),

    /**
     * 
     *                         The direction points east.
     *                     
     * 
     */
    @XmlEnumValue("East")
    EAST("East"),

    /**
     * 
     *                         The direction points south.
     *                     
     * 
     */
    @XmlEnumValue("South")
    SOUTH("South"),

    /**
     * 
     *                         The direction points west.
     *                     
     * 
     */
    @XmlEnumValue("West")
    WEST("West"),

    /**
     * 
     *                         The CHE's position is unknown. Dependent types cannot use this enum value.
     *                     
     * 
     */
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown");
    /**
     * XML literal per constant, e.g. "North" for NORTH.
     */
    private final String value;

    CardinalDirectionEnum(String v) {
        value = v;
    }

    /**
     * Returns the schema literal, which differs from name() in case.
     */
    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup: "north" or null throws IllegalArgumentException.
     */
    public static CardinalDirectionEnum fromValue(String v) {
        for (CardinalDirectionEnum c: CardinalDirectionEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // UNKNOWN is returned only for the literal "Unknown", never as a fallback for unmatched
        // input.
        throw new IllegalArgumentException(v);
    }

}
