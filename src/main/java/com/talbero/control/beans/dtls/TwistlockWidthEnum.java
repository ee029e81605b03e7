package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TwistlockWidthEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TwistlockWidthEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ISO"/>
 *     &lt;enumeration value="WTP"/>
 *     &lt;enumeration value="Unknown"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "TwistlockWidthEnum", namespace = "kalmar.com/common/enums")
@XmlEnum
public enum TwistlockWidthEnum {

    ISO("ISO"),
    WTP("WTP"),
    /**
     * Needed because the XML value Unknown differs from the constant name UNKNOWN. ISO and WTP
     * already match their names.
     */
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown");

    private final String value;

    TwistlockWidthEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match: fromValue("Unknown") gives UNKNOWN, while "unknown" or null
     * throws IllegalArgumentException.
     */
    public static TwistlockWidthEnum fromValue(String v) {
        for (TwistlockWidthEnum c : TwistlockWidthEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
