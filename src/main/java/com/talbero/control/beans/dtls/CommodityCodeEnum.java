package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CommodityCodeEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="CommodityCodeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Unknown"/>
 *     &lt;enumeration value="Vegetables"/>
 *     &lt;enumeration value="Mandarine"/>
 *     &lt;enumeration value="Fruit"/>
 *     &lt;enumeration value="ColdTreatmentReefer"/>
 *     &lt;enumeration value="Orange"/>
 *     &lt;enumeration value="Food"/>
 *     &lt;enumeration value="Fantainer"/>
 *     &lt;enumeration value="Hides"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CommodityCodeEnum", namespace = "kalmar.com/common/enums")
@XmlEnum
public enum CommodityCodeEnum {

    /**
     * UNKNOWN is an ordinary constant with XML text "Unknown", and nothing maps unrecognised input
     * to it. Container.Metadata holds these in a list, so one container can carry several codes.
     */
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown"),
    @XmlEnumValue("Vegetables")
    VEGETABLES("Vegetables"),
    @XmlEnumValue("Mandarine")
    MANDARINE("Mandarine"),
    @XmlEnumValue("Fruit")
    FRUIT("Fruit"),
    @XmlEnumValue("ColdTreatmentReefer")
    COLD_TREATMENT_REEFER("ColdTreatmentReefer"),
    @XmlEnumValue("Orange")
    ORANGE("Orange"),
    @XmlEnumValue("Food")
    FOOD("Food"),
    @XmlEnumValue("Fantainer")
    FANTAINER("Fantainer"),
    @XmlEnumValue("Hides")
    HIDES("Hides");
    private final String value;

    CommodityCodeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * A string that matches no constant, or null, throws IllegalArgumentException rather than
     * returning UNKNOWN, so callers that want a default must catch it. Matching is exact and
     * case-sensitive.
     */
    public static CommodityCodeEnum fromValue(String v) {
        for (CommodityCodeEnum c: CommodityCodeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
