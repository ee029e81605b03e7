package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SlotPosition complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="SlotPosition">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}PositionBase">
 *       &lt;sequence>
 *         &lt;element name="Stack" type="{kalmar.com/common/types}StackBase"/>
 *         &lt;element name="Tier" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DoorOrientation" type="{kalmar.com/common/enums}CardinalDirectionEnum"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "SlotPosition",
		namespace = "kalmar.com/common/types",
		propOrder = {"stack", "tier", "doorOrientation"}
)
public class SlotPosition
		extends PositionBase
		implements Serializable {

	// Holds the same Stack and DoorOrientation as StackPosition, plus a Tier placed between them.
	// propOrder fixes that element order.
	private static final long serialVersionUID = 1L;

	/**
	 * A complex data type to specify a stack on different types of areas.
	 */
	@XmlElement(name = "Stack", required = true)
	protected StackBase stack;
	/**
	 * The tier position identifier of the slot. The tier identifier is unique within a
	 * particular area and has to be provided as string. Usually it will be numbers or alphanumeric
	 * characters like 'A2'. The lowest tier is always represented with 'A' etc.
	 */
	@XmlElement(name = "Tier", required = true)
	protected String tier;
	/**
	 * Orientation (East, West, North, South) of the front door regarding the world.
	 */
	@XmlElement(name = "DoorOrientation", required = true)
	@XmlSchemaType(name = "string")
	protected CardinalDirectionEnum doorOrientation;

	/**
	 * Gets the value of the stack property.
	 *
	 * @return possible object is
	 * {@link StackBase }
	 */
	public StackBase getStack() {
		// Returns the abstract StackBase; check the concrete subtype to read the stack details.
		return stack;
	}

	/**
	 * Sets the value of the stack property.
	 *
	 * @param value allowed object is
	 *              {@link StackBase }
	 */
	public void setStack(StackBase value) {
		this.stack = value;
	}

	/**
	 * Gets the value of the tier property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getTier() {
		return tier;
	}

	/**
	 * Sets the value of the tier property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setTier(String value) {
		// Tier is free text, not a number, and any string including empty is accepted. String
		// ordering puts "10" before "9", so tiers cannot be sorted as plain strings.
		this.tier = value;
	}

	/**
	 * Gets the value of the doorOrientation property.
	 *
	 * @return possible object is
	 * {@link CardinalDirectionEnum }
	 */
	public CardinalDirectionEnum getDoorOrientation() {
		// The enum is written as its string value through @XmlSchemaType. Null is returned when
		// the element was missing or never set.
		return doorOrientation;
	}

	/**
	 * Sets the value of the doorOrientation property.
	 *
	 * @param value allowed object is
	 *              {@link CardinalDirectionEnum }
	 */
	public void setDoorOrientation(CardinalDirectionEnum value) {
		this.doorOrientation = value;
	}

}
