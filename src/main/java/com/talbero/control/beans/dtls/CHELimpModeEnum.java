package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 CHE Limp Mode Capabilities.
 *             
 * 
 * <p>Java class for CHELimpModeEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="CHELimpModeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Unknown"/>
 *     &lt;enumeration value="SpreaderJammed20"/>
 *     &lt;enumeration value="SpreaderJammed40"/>
 *     &lt;enumeration value="SpreaderJammed45"/>
 *     &lt;enumeration value="AutomaticPickOrGroundNotPossible"/>
 *     &lt;enumeration value="PickOrGroundNotPossible"/>
 *     &lt;enumeration value="NoCameras"/>
 *     &lt;enumeration value="NoSpreaderSizeDetection"/>
 *     &lt;enumeration value="NoPositionDetection"/>
 *     &lt;enumeration value="GantrySpeedLimited"/>
 *     &lt;enumeration value="TrolleySpeedLimited"/>
 *     &lt;enumeration value="HoistSpeedLimited"/>
 *     &lt;enumeration value="AutomaticMovementNotPossible"/>
 *     &lt;enumeration value="ManualMovementNotPossible"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CHELimpModeEnum", namespace = "kalmar.com/TOS/common/enums")
@XmlEnum
public enum CHELimpModeEnum {


    /**
     * 
     *                         Not set.
     *                     
     * 
     */
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown"),

    /**
     * 
     *                         Spreader opening limited. 20': all spreader-guides locked.
     *                     
     * 
     */
    @XmlEnumValue("SpreaderJammed20")
    SPREADER_JAMMED_20("SpreaderJammed20"),

    /**
     * 
     *                         Spreader opening limited. 40': all (1+2), (1+3), (2+4) spreader-guides locked.
     *                     
     * 
     */
    @XmlEnumValue("SpreaderJammed40")
    SPREADER_JAMMED_40("SpreaderJammed40"),

    /**
     * 
     *                         Spreader opening limited. 45': all (2+4) spreader-guides locked.
     *                     
     * 
     */
    @XmlEnumValue("SpreaderJammed45")
    SPREADER_JAMMED_45("SpreaderJammed45"),

    /**
     * 
     *                         It is not possible to pick or ground automatically - manual picking/grounding possible.
     *                     
     * 
     */
    @XmlEnumValue("AutomaticPickOrGroundNotPossible")
    AUTOMATIC_PICK_OR_GROUND_NOT_POSSIBLE("AutomaticPickOrGroundNotPossible"),

    /**
     * 
     *                         It is not possible to pick or ground at all - manual picking/grounding not possible.
     *                     
     * 
     */
    @XmlEnumValue("PickOrGroundNotPossible")
    PICK_OR_GROUND_NOT_POSSIBLE("PickOrGroundNotPossible"),

    /**
     * 
     *                         It is not possible to pick or ground automatically - manual picking/grounding possible.
     *                     
     * 
     */
    @XmlEnumValue("NoCameras")
    NO_CAMERAS("NoCameras"),

    /**
     * 
     *                         It is not possible to pick or ground automatically - manual picking/grounding possible.
     *                     
     * 
     */
    @XmlEnumValue("NoSpreaderSizeDetection")
    NO_SPREADER_SIZE_DETECTION("NoSpreaderSizeDetection"),

    /**
     * 
     *                         It is not possible to pick or ground automatically - manual picking/grounding possible.
     *                     
     * 
     */
    @XmlEnumValue("NoPositionDetection")
    NO_POSITION_DETECTION("NoPositionDetection"),

    @XmlEnumValue("GantrySpeedLimited")
    GANTRY_SPEED_LIMITED("GantrySpeedLimited"),

    @XmlEnumValue("TrolleySpeedLimited")
    TROLLEY_SPEED_LIMITED("TrolleySpeedLimited"),

    @XmlEnumValue("HoistSpeedLimited")
    HOIST_SPEED_LIMITED("HoistSpeedLimited"),

    /**
     * 
     *                         It is not possible to operate CHE in automatic mode - remote with joystick possible.
     *                     
     * 
     */
    @XmlEnumValue("AutomaticMovementNotPossible")
    AUTOMATIC_MOVEMENT_NOT_POSSIBLE("AutomaticMovementNotPossible"),

    /**
     * 
     *                         It is not possible to operate CHE in automatic or manual mode - limp mode with VisuMan possible.
     *                     
     * 
     */
    @XmlEnumValue("ManualMovementNotPossible")
    MANUAL_MOVEMENT_NOT_POSSIBLE("ManualMovementNotPossible");
    /**
     * Holds the XML literal, which differs from name(): SPREADER_JAMMED_20 is written as
     * SpreaderJammed20.
     */
    private final String value;

    /**
     * Each constant's literal is fixed at declaration. Reordering constants changes ordinals but
     * not the XML.
     */
    CHELimpModeEnum(String v) {
        value = v;
    }

    /**
     * Use this, not name() or toString(), when the schema string is needed.
     */
    public String value() {
        return value;
    }

    /**
     * Maps an XML literal back to a constant by exact, case-sensitive match over all fourteen
     * values.
     */
    public static CHELimpModeEnum fromValue(String v) {
        for (CHELimpModeEnum c: CHELimpModeEnum.values()) {
            // The comparison runs on the constant's value, so a null argument never matches. It
            // falls through to the exception instead of throwing NullPointerException.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Unknown literals such as "spreaderjammed20" fail here, with the literal as the message.
        // Nothing falls back to UNKNOWN.
        throw new IllegalArgumentException(v);
    }

}
