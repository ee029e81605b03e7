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
 * JAXB binds the fields directly, so the getters and setters are not used when marshalling.
 * propOrder fixes the element order in the XML: JobID, then CHEID, then every AddJobStep element,
 * then every UpdateJobStep element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"jobID",
	"cheid",
	"addJobStep",
	"updateJobStep"
})
@XmlRootElement(name = "UpdateJobRequest", namespace = "kalmar.com/TOS/messages")
public class UpdateJobRequest
	extends Request implements Serializable {

	private static final long serialVersionUID = 1L;
	// required marks JobID and CHEID as mandatory in the schema, but the setters still accept null
	// and nothing here checks them before sending.
	@XmlElement(name = "JobID", required = true)
	protected JobID jobID;
	@XmlElement(name = "CHEID", required = true)
	protected String cheid;
	// Both step lists are optional and repeat. If a message has none of these elements, the field
	// stays null after unmarshalling.
	@XmlElement(name = "AddJobStep")
	protected List<JobStep> addJobStep;
	@XmlElement(name = "UpdateJobStep")
	protected List<JobStepUpdateInfo> updateJobStep;

	/**
	 * Gets the value of the jobID property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link JobID }
	 *     
	 */
	public JobID getJobID() {
		return jobID;
	}

	/**
	 * Sets the value of the jobID property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link JobID }
	 *     
	 */
	public void setJobID(JobID value) {
		this.jobID = value;
	}

	/**
	 * Gets the value of the cheid property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getCHEID() {
		return cheid;
	}

	/**
	 * Sets the value of the cheid property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setCHEID(String value) {
		this.cheid = value;
	}

	/**
	 * Gets the value of the addJobStep property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the addJobStep property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getAddJobStep().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link JobStep }
	 * 
	 * 
	 * @return
	 *     The value of the addJobStep property.
	 */
	public List<JobStep> getAddJobStep() {
		// Lazy creation means callers always get a list they can add to, even when nothing was
		// unmarshalled. The list is created on first access, not on construction.
		if (addJobStep == null) {
			addJobStep = new ArrayList<JobStep>();
		}
		return this.addJobStep;
	}

	/**
	 * Gets the value of the updateJobStep property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the updateJobStep property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getUpdateJobStep().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link JobStepUpdateInfo }
	 * 
	 * 
	 * @return
	 *     The value of the updateJobStep property.
	 */
	public List<JobStepUpdateInfo> getUpdateJobStep() {
		// Same lazy rule as addJobStep: this returns the live list, so adding to it changes the
		// message.
		if (updateJobStep == null) {
			updateJobStep = new ArrayList<JobStepUpdateInfo>();
		}
		return this.updateJobStep;
	}

}
