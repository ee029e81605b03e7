package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 CHE Modes.
 *             
 * 
 * <p>Java class for CHEModeEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="CHEModeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Automatic"/>
 *     &lt;enumeration value="Remote"/>
 *     &lt;enumeration value="Manual"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CHEModeEnum", namespace = "kalmar.com/TOS/common/enums")
@XmlEnum
public enum CHEModeEnum {


    /**
     * 
     *                         The CHE is automatically operated from Kalmar Terminal Management.
     *                     
     * 
     */
    @XmlEnumValue("Automatic")
    AUTOMATIC("Automatic"),

    /**
     * 
     *                         The CHE is operated remotely with a joystick.
     *                     
     * 
     */
    @XmlEnumValue("Remote")
    REMOTE("Remote"),

    /**
     * 
     *                         The CHE is manually operated in e. g. the cabin or via VisuMan.
     *                     
     * 
     */
    @XmlEnumValue("Manual")
    MANUAL("Manual");
    /**
     * Holds the exact XML literal, e.g. "Automatic" for AUTOMATIC.
     */
    private final String value;

    CHEModeEnum(String v) {
        value = v;
    }

    /**
     * Returns the schema literal; name() would give the upper-case Java constant instead.
     */
    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup: "automatic" or null both end in IllegalArgumentException,
     * never in a fallback constant.
     */
    public static CHEModeEnum fromValue(String v) {
        for (CHEModeEnum c: CHEModeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
