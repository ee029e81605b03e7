package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This request from the TOS to the MCS is used to get current accessibility information on all stacks, in the specified area. All stacks
 * residing in the stack based area is identified.
 * <p>
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}Request">
 *       &lt;sequence>
 *         &lt;element name="AreaID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "",
		propOrder = {"areaID"}
)
@XmlRootElement(
		name = "StacksBlockedRequest",
		namespace = "kalmar.com/TOS/messages"
)
public class StacksBlockedRequest
		extends Request
		implements Serializable {

	// Root request carrying only the area ID. The RequestID and Timestamp attributes are inherited
	// from Request.
	private static final long serialVersionUID = 1L;

	/**
	 * Area identifier for the requested data
	 */
	@XmlElement(name = "AreaID", required = true)
	protected String areaID;

	/**
	 * Gets the value of the areaID property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getAreaID() {
		return areaID;
	}

	/**
	 * Sets the value of the areaID property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setAreaID(String value) {
		// Accepts null or empty. Nothing here checks that the area exists.
		this.areaID = value;
	}

}
