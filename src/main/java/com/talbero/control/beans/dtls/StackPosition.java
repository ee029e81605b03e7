package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for StackPosition complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="StackPosition">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}PositionBase">
 *       &lt;sequence>
 *         &lt;element name="Stack" type="{kalmar.com/common/types}StackBase"/>
 *         &lt;element name="DoorOrientation" type="{kalmar.com/common/enums}CardinalDirectionEnum"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "StackPosition",
		namespace = "kalmar.com/common/types",
		propOrder = {"stack", "doorOrientation"}
)
public class StackPosition
		extends PositionBase
		implements Serializable {

	// Carries only a stack and a door orientation; SlotPosition adds a Tier to this pair.
	private static final long serialVersionUID = 1L;

	/**
	 * A complex data type to specify a stack on different types of areas.
	 */
	@XmlElement(name = "Stack", required = true)
	protected StackBase stack;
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
		// Returns the abstract StackBase; which subclass it is decides how the stack is
		// identified.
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
	 * Gets the value of the doorOrientation property.
	 *
	 * @return possible object is
	 * {@link CardinalDirectionEnum }
	 */
	public CardinalDirectionEnum getDoorOrientation() {
		// Written as a string value through @XmlSchemaType. Null if the element was absent or
		// never set.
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
