/*
 * Maps the one move priority the XML schema allows, Normal, to a Java constant. JAXB writes the
 * XmlEnumValue literal, and value and fromValue convert between constant and literal in code.
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerMovePriorityEnum.
 */
@XmlType(name = "ContainerMovePriorityEnum", namespace = "kalmar.com/TOS/move/enums")
@XmlEnum
public enum ContainerMovePriorityEnum {

    @XmlEnumValue("Normal")
    NORMAL("Normal");

    /**
     * The exact literal used in the XML, compared case-sensitively by fromValue.
     */
    private final String value;

    ContainerMovePriorityEnum(String v) {
        value = v;
    }

    /**
     * @return the literal written in the XML.
     */
    public String value() {
        return value;
    }

    /**
     * @param v the literal read from the XML.
     * @return the constant whose literal it is.
     */
    public static ContainerMovePriorityEnum fromValue(String v) {
        // Scans every constant and compares literals exactly, so "normal" in lower case matches
        // nothing.
        for (ContainerMovePriorityEnum c: ContainerMovePriorityEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any unknown literal ends here with the literal as the message; a null argument also
        // lands here, since equals(null) is false.
        throw new IllegalArgumentException(v);
    }

}
