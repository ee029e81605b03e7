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
 * Superclass for all requests sent from TOS/ADCS to MCS. (From MCS to TOS/ADCS use the Event structure!).
 * <p>
 * <p>Java class for Request complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="Request">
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
		name = "Request",
		namespace = "kalmar.com/common/types"
)
@XmlSeeAlso(
		{
				// Lists every concrete request so that a JAXB context built from Request alone can
				// also bind them. A new request subclass must be added here, or such a context
				// cannot marshal or unmarshal it.
				ContainerMoveRefinementRequest.class,
				CompleteContainerMoveRequest.class,
				ContainerLocationRequest.class,
				RemoveWorkQueueRequest.class,
				AddWorkQueueRequest.class,
				StacksBlockedRequest.class,
				ContainerMoveStatusRequest.class,
				UpdateContainerMoveRequest.class,
				CancelContainerMoveRequest.class,
				AddContainerMoveRequest.class,
				DriveTimeRequest.class,
				JobStatusRequest.class,
				UpdateJobRequest.class,
				CancelJobRequest.class,
				AddJobRequest.class,
				ContainerMapSynchRequest.class,
				CHEStatusRequest.class,
				ContainerUpdateRequest.class,
				ContainerRemoveRequest.class,
				ContainerAddRequest.class,
				ProgressTruckVisitRequest.class
		}
)
public class Request
		implements Serializable {

	// Both attributes are marked required but start as null. Whoever builds a request must set the
	// ID and the timestamp before sending.
	private static final long serialVersionUID = 1L;

	/**
	 * Unique reference for the request. To be used as a reference by subsequent requests, responses and events.
	 */
	@XmlAttribute(name = "RequestID", required = true)
	protected String requestID;
	/**
	 * Timestamp for the current request.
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
		// Stores the caller's calendar object itself, so later changes to that object show up in
		// this request.
		this.timestamp = value;
	}

}
