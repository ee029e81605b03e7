/*
 * Two-valued outcome sent as the status of a move refinement response. Each constant keeps the
 * exact XML string.
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ContainerMoveRefinementStatusEnum", namespace = "kalmar.com/TOS/move/enums")
@XmlEnum
public enum ContainerMoveRefinementStatusEnum {

    @XmlEnumValue("Success")
    SUCCESS("Success"),
    @XmlEnumValue("Failure")
    FAILURE("Failure");
    private final String value;

    ContainerMoveRefinementStatusEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Returns SUCCESS only for "Success" and FAILURE only for "Failure", matched with case
     * counted. Any other input, including "success" or null, throws IllegalArgumentException.
     */
    public static ContainerMoveRefinementStatusEnum fromValue(String v) {
        for (ContainerMoveRefinementStatusEnum c: ContainerMoveRefinementStatusEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
