package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Both identifiers are written as XML attributes, not child elements, in the common types
 * namespace. required only marks them as mandatory in the schema; the setters accept null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VesselVisitIdentification", namespace = "kalmar.com/common/types")
public class VesselVisitIdentification
	extends CarrierVisitIdentificationBase implements Serializable {

	private static final long serialVersionUID = 1L;
	@XmlAttribute(name = "ID", required = true)
	protected String id;
	@XmlAttribute(name = "VisitID", required = true)
	protected String visitID;

	/**
	 * Gets the value of the id property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getID() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setID(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the visitID property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getVisitID() {
		return visitID;
	}

	/**
	 * Sets the value of the visitID property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setVisitID(String value) {
		this.visitID = value;
	}

}
