package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This response from the MCS to the TOS contains the current accessibility status for all blocked stacks.
 * <p>
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}Response">
 *       &lt;sequence>
 *         &lt;element name="BlockedStacks" type="{kalmar.com/common/types}StackBase" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "",
		propOrder = {"blockedStacks"}
)
@XmlRootElement(
		name = "StacksBlockedResponse",
		namespace = "kalmar.com/TOS/messages"
)
public class StacksBlockedResponse
		extends Response
		implements Serializable {

	// Each blocked stack is written as its own BlockedStacks element, and zero elements are
	// allowed.
	private static final long serialVersionUID = 1L;

	/**
	 * A list of all blocked stacks. If list is empty, all stacks are fully accessible.
	 */
	@XmlElement(name = "BlockedStacks")
	protected List<StackBase> blockedStacks;

	/**
	 * Gets the value of the blockedStacks property.
	 * <p>
	 */
	public List<StackBase> getBlockedStacks() {
		// Unmarshalling a response without BlockedStacks leaves the field null, so an empty list
		// is created here. The returned list is live and has no setter.
		if (blockedStacks == null) {
			blockedStacks = new ArrayList<StackBase>();
		}
		return this.blockedStacks;
	}

}
