package com.talbero.control.rest.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * <p>Java class for ciStatusType.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;simpleType name="ciStatusType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="PLANNED"/>
 *     &lt;enumeration value="COMPLETE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ciStatusType")
@XmlEnum
public enum CiStatusType {

    PLANNED,
    COMPLETE;

    public String value() {
        return name();
    }

    /**
     * Matches the exact, case-sensitive constant name. Unknown text throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static CiStatusType fromValue(String v) {
        return valueOf(v);
    }

}
