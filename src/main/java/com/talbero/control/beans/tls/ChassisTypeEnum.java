/*
 * Maps the four chassis kinds to and from their XML literals. JAXB uses the annotations, and code
 * that starts from a string calls fromValue(), which returns the first constant whose stored
 * literal is equal.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of chassis that carries a container.
 * <p>Each constant is written to XML as its literal, e.g. RoadTruck for ROAD_TRUCK.
 */
@XmlType(name = "ChassisTypeEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum ChassisTypeEnum {

    /**
     * The annotation literal and the constructor argument must stay identical. Otherwise value()
     * returns text that JAXB would neither write nor accept.
     */
    @XmlEnumValue("RoadTruck")
    ROAD_TRUCK("RoadTruck"),
    @XmlEnumValue("Flatbed")
    FLATBED("Flatbed"),
    @XmlEnumValue("Bombcart")
    BOMBCART("Bombcart"),
    @XmlEnumValue("Casette")
    CASETTE("Casette");

    /** The exact XML literal of the constant. */
    private final String value;

    ChassisTypeEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "RoadTruck"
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
    public static ChassisTypeEnum fromValue(final String inValue) {
        // values() hands back a fresh array on every call, and the scan stops at the first match.
        // For example, fromValue("Flatbed") compares "RoadTruck", then returns FLATBED on the
        // second step.
        for (ChassisTypeEnum c : ChassisTypeEnum.values()) {
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
