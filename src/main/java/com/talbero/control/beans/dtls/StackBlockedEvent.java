package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This event from the MCS to the TOS will be sent to notify the TOS that the accessibility of a stack, residing in a stack-based area, has
 * changed.
 * <p>
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}Event">
 *       &lt;sequence>
 *         &lt;element name="Stack" type="{kalmar.com/common/types}StackBase"/>
 *         &lt;element name="Blocked" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "",
		propOrder = {"stack", "blocked"}
)
@XmlRootElement(
		name = "StackBlockedEvent",
		namespace = "kalmar.com/TOS/messages"
)
public class StackBlockedEvent
		extends Event
		implements Serializable {

	// Root message carrying one stack and its blocked flag. The other envelope data comes from
	// Event.
	private static final long serialVersionUID = 1L;

	/**
	 * Complex data type to specify a stack in different types of areas.
	 */
	@XmlElement(name = "Stack", required = true)
	protected StackBase stack;
	/**
	 * Is true when stack is blocked. Otherwise, false.
	 */
	@XmlElement(name = "Blocked")
	protected boolean blocked;

	/**
	 * Gets the value of the stack property.
	 *
	 * @return possible object is
	 * {@link StackBase }
	 */
	public StackBase getStack() {
		// Returns the abstract StackBase; the concrete subclass identifies which kind of stack
		// changed.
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
	 * Gets the value of the blocked property.
	 */
	public boolean isBlocked() {
		// Primitive boolean, so a missing Blocked element reads as false, the same as an
		// explicitly unblocked stack.
		return blocked;
	}

	/**
	 * Sets the value of the blocked property.
	 */
	public void setBlocked(boolean value) {
		this.blocked = value;
	}

}
