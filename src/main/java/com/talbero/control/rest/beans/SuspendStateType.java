package com.talbero.control.rest.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * <p>Java class for suspendStateType.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;simpleType name="suspendStateType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NONE"/>
 *     &lt;enumeration value="SUSPEND"/>
 *     &lt;enumeration value="BYPASS"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "suspendStateType")
@XmlEnum
public enum SuspendStateType {

    NONE,
    SUSPEND,
    BYPASS;

    /**
     * The schema values equal the constant names, so value() and fromValue() round-trip.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive. Unknown text throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static SuspendStateType fromValue(String v) {
        return valueOf(v);
    }

}
