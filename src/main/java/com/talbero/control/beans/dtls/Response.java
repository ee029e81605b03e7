package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Superclass for all responses sent from MCS to TOS/ADCS.
 * <p>
 * <p>Java class for Response complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="Response">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="RequestID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Timestamp" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "Response",
		namespace = "kalmar.com/common/types"
)
@XmlSeeAlso(
		{
				// Every concrete response must appear here, including InvalidRequestResponse, for
				// a context built from Response to bind it.
				ContainerMoveRefinementResponse.class,
				ContainerLocationResponse.class,
				WorkQueueResponse.class,
				StacksBlockedResponse.class,
				ContainerMoveResponse.class,
				DriveTimeResponse.class,
				JobResponse.class,
				ContainerMapSynchResponse.class,
				CHEStatusResponse.class,
				ContainerResponse.class,
				InvalidRequestResponse.class,
				ProgressTruckVisitResponse.class
		}
)
public class Response
		implements Serializable {

	// Mirrors the attributes of Request, so a response can be matched to its request by RequestID.
	private static final long serialVersionUID = 1L;

	/**
	 * Unique reference for the request, only to be used when the response relates to a single request.
	 */
	@XmlAttribute(name = "RequestID", required = true)
	protected String requestID;
	/**
	 * This attribute specifies the timestamp for the Request regardless of whether the request is processed successfully or not.
	 */
	@XmlAttribute(name = "Timestamp", required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar timestamp;

	/**
	 * Gets the value of the requestID property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getRequestID() {
		return requestID;
	}

	/**
	 * Sets the value of the requestID property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setRequestID(String value) {
		this.requestID = value;
	}

	/**
	 * Gets the value of the timestamp property.
	 *
	 * @return possible object is
	 * {@link XMLGregorianCalendar }
	 */
	public XMLGregorianCalendar getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets the value of the timestamp property.
	 *
	 * @param value allowed object is
	 *              {@link XMLGregorianCalendar }
	 */
	public void setTimestamp(XMLGregorianCalendar value) {
		// Like the setter in Request, this keeps the caller's calendar reference rather than a
		// copy.
		this.timestamp = value;
	}

}
