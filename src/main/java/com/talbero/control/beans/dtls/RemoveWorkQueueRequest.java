package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This request from the TOS to the MCS can be used to remove a work queue from the MCS.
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
 *         &lt;element name="QueueID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "",
		propOrder = {"queueID"}
)
@XmlRootElement(
		name = "RemoveWorkQueueRequest",
		namespace = "kalmar.com/TOS/messages"
)
public class RemoveWorkQueueRequest
		extends Request
		implements Serializable {

	// This is a root element with an anonymous type, so it travels as a top-level message. The
	// RequestID and Timestamp attributes are inherited from Request.
	private static final long serialVersionUID = 1L;

	/**
	 * Queue identifier
	 */
	@XmlElement(name = "QueueID", required = true)
	protected String queueID;

	/**
	 * Gets the value of the queueID property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getQueueID() {
		return queueID;
	}

	/**
	 * Sets the value of the queueID property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setQueueID(String value) {
		// Accepts any string, including null or empty. Nothing here checks that the queue exists.
		this.queueID = value;
	}

}
