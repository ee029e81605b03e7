package com.talbero.control.beans.dtls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for StackLengthEnum.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="StackLengthEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Feet20"/>
 *     &lt;enumeration value="Feet30"/>
 *     &lt;enumeration value="Feet40"/>
 *     &lt;enumeration value="Feet45"/>
 *     &lt;enumeration value="Feet48"/>
 *     &lt;enumeration value="Feet53"/>
 *     &lt;enumeration value="TWIN"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(
		name = "StackLengthEnum",
		namespace = "kalmar.com/common/enums"
)
@XmlEnum
public enum StackLengthEnum {

	/**
	 * 20 feet container.
	 */
	@XmlEnumValue("Feet20")
	FEET_20("Feet20"),
	/**
	 * 30 feet container.
	 */
	@XmlEnumValue("Feet30")
	FEET_30("Feet30"),
	/**
	 * 40 feet container.
	 */
	@XmlEnumValue("Feet40")
	FEET_40("Feet40"),
	/**
	 * 45 feet container.
	 */
	@XmlEnumValue("Feet45")
	FEET_45("Feet45"),
	/**
	 * 48 feet container.
	 */
	@XmlEnumValue("Feet48")
	FEET_48("Feet48"),
	/**
	 * 53 feet container.
	 */
	@XmlEnumValue("Feet53")
	FEET_53("Feet53"),
	/**
	 * 2 20 feet containers.
	 */
	TWIN("TWIN");
	private final String value;

	StackLengthEnum(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Requires an exact, case-sensitive match on the XML value. "Feet40" gives FEET_40, but
	 * "FEET_40" or "feet40" throws IllegalArgumentException; null also throws, with a null
	 * message.
	 */
	public static StackLengthEnum fromValue(String v) {
		for(StackLengthEnum c : StackLengthEnum.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
