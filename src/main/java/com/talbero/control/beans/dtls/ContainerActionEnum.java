package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerActionEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ContainerActionEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Unknown"/>
 *     &lt;enumeration value="Added"/>
 *     &lt;enumeration value="Modified"/>
 *     &lt;enumeration value="Picked"/>
 *     &lt;enumeration value="Grounded"/>
 *     &lt;enumeration value="Removed"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ContainerActionEnum", namespace = "kalmar.com/common/enums")
@XmlEnum
public enum ContainerActionEnum {

    /**
     * UNKNOWN is ordinary data with XML text "Unknown", not a fallback for unrecognised text.
     */
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown"),
    @XmlEnumValue("Added")
    ADDED("Added"),
    @XmlEnumValue("Modified")
    MODIFIED("Modified"),
    @XmlEnumValue("Picked")
    PICKED("Picked"),
    @XmlEnumValue("Grounded")
    GROUNDED("Grounded"),
    @XmlEnumValue("Removed")
    REMOVED("Removed");
    private final String value;

    ContainerActionEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * An unmatched string or null throws IllegalArgumentException; it does not return UNKNOWN.
     * Matching uses the XML forms such as "Picked", not the constant names.
     */
    public static ContainerActionEnum fromValue(String v) {
        for (ContainerActionEnum c: ContainerActionEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
