/*
 * Maps the fourteen schema strings for container attributes to Java constants, so XML binding and
 * plain code can convert between the two. Each constant carries its wire string twice: once in the
 * binding annotation that the XML marshaller reads, and once in the constructor argument that
 * value() returns and fromValue() searches. Conversion from text goes through fromValue(), which
 * scans the constants and throws on anything it does not recognise.
 */
package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerAttributeEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ContainerAttributeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="OverWide"/>
 *     &lt;enumeration value="OverHeight"/>
 *     &lt;enumeration value="Hazardous"/>
 *     &lt;enumeration value="NoAutomatedHandling"/>
 *     &lt;enumeration value="TankContainerWithoutTopRails"/>
 *     &lt;enumeration value="TankContainerWithoutBottomRails"/>
 *     &lt;enumeration value="TankContainerTankHorizontallyOutsideRails"/>
 *     &lt;enumeration value="TankContainerGapBetweenTankEndAndRail"/>
 *     &lt;enumeration value="Import"/>
 *     &lt;enumeration value="Export"/>
 *     &lt;enumeration value="Transhipment"/>
 *     &lt;enumeration value="Restow"/>
 *     &lt;enumeration value="ISOTwistlockPosition"/>
 *     &lt;enumeration value="LiveReefer"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ContainerAttributeEnum", namespace = "kalmar.com/common/enums")
@XmlEnum
public enum ContainerAttributeEnum {

    /**
     * The annotation text and the constructor argument must stay identical; if they drift apart,
     * marshalled XML and fromValue() would disagree about the same constant.
     */
    @XmlEnumValue("OverWide")
    OVER_WIDE("OverWide"),
    @XmlEnumValue("OverHeight")
    OVER_HEIGHT("OverHeight"),
    @XmlEnumValue("Hazardous")
    HAZARDOUS("Hazardous"),
    @XmlEnumValue("NoAutomatedHandling")
    NO_AUTOMATED_HANDLING("NoAutomatedHandling"),
    @XmlEnumValue("TankContainerWithoutTopRails")
    TANK_CONTAINER_WITHOUT_TOP_RAILS("TankContainerWithoutTopRails"),
    @XmlEnumValue("TankContainerWithoutBottomRails")
    TANK_CONTAINER_WITHOUT_BOTTOM_RAILS("TankContainerWithoutBottomRails"),
    @XmlEnumValue("TankContainerTankHorizontallyOutsideRails")
    TANK_CONTAINER_TANK_HORIZONTALLY_OUTSIDE_RAILS("TankContainerTankHorizontallyOutsideRails"),
    @XmlEnumValue("TankContainerGapBetweenTankEndAndRail")
    TANK_CONTAINER_GAP_BETWEEN_TANK_END_AND_RAIL("TankContainerGapBetweenTankEndAndRail"),
    @XmlEnumValue("Import")
    IMPORT("Import"),
    @XmlEnumValue("Export")
    EXPORT("Export"),
    @XmlEnumValue("Transhipment")
    TRANSHIPMENT("Transhipment"),
    @XmlEnumValue("Restow")
    RESTOW("Restow"),
    @XmlEnumValue("ISOTwistlockPosition")
    ISO_TWISTLOCK_POSITION("ISOTwistlockPosition"),
    @XmlEnumValue("LiveReefer")
    LIVE_REEFER("LiveReefer");
    /**
     * Holds the exact, case-sensitive schema spelling; for example, LIVE_REEFER stores
     * "LiveReefer", not the constant name.
     */
    private final String value;

    ContainerAttributeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive: "LiveReefer" returns LIVE_REEFER, while "livereefer"
     * or "LIVE_REEFER" falls through to the exception.
     */
    public static ContainerAttributeEnum fromValue(String v) {
        for (ContainerAttributeEnum c: ContainerAttributeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for any unmatched text, including null, because equals(null) is false; the
        // exception message is the rejected input itself.
        throw new IllegalArgumentException(v);
    }

}
