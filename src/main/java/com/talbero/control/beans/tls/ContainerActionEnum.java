/*
 * Lists the three things a CHE can report doing with a container, mapped to XML literals. JAXB
 * binds through the annotations, and fromValue() converts an incoming string by scanning the
 * constants.
 */
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * What a CHE reports having done with a container.
 * <p>Each constant is written to XML as its literal, e.g. Picked for PICKED.
 */
@XmlType(name = "ContainerActionEnum", namespace = "kalmar.com/SN4/enums")
@XmlEnum
public enum ContainerActionEnum {

    /**
     * The annotation literal must equal the constructor argument, or value() and fromValue() would
     * drift from the XML that JAXB handles.
     */
    @XmlEnumValue("Picked")
    PICKED("Picked"),
    @XmlEnumValue("Grounded")
    GROUNDED("Grounded"),
    @XmlEnumValue("Lost")
    LOST("Lost");

    /** The exact XML literal of the constant. */
    private final String value;

    ContainerActionEnum(final String inValue) {
        value = inValue;
    }

    /**
     * Returns the XML literal; name() gives the Java constant instead.
     *
     * @return the literal, e.g. "Picked"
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
    public static ContainerActionEnum fromValue(final String inValue) {
        for (ContainerActionEnum c : ContainerActionEnum.values()) {
            // For example, fromValue("Lost") checks "Picked" and "Grounded" before returning LOST.
            // fromValue("LOST"), the Java name, throws, because only the literal is compared,
            // never name().
            if (c.value.equals(inValue)) {
                return c;
            }
        }
        throw new IllegalArgumentException(inValue);
    }

}
