package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The type has an empty name, so it is reached only through its root element in the messages
 * namespace. It carries one mandatory WorkQueueID element in addition to whatever Response
 * defines.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"workQueueID"
})
@XmlRootElement(name = "WorkQueueResponse", namespace = "kalmar.com/TOS/messages")
public class WorkQueueResponse
	extends Response implements Serializable {

	private static final long serialVersionUID = 1L;
	@XmlElement(name = "WorkQueueID", required = true)
	protected String workQueueID;

	/**
	 * Gets the value of the workQueueID property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getWorkQueueID() {
		return workQueueID;
	}

	/**
	 * Sets the value of the workQueueID property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setWorkQueueID(String value) {
		this.workQueueID = value;
	}

}
