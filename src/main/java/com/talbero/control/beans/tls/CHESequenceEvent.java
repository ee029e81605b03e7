/*
 * Event bean for one step of a CHE's job sequence: it names the CHE, optionally the job, and the
 * step reached as a CHESequenceStatusEnum. JAXB binds the fields directly and writes the three
 * children unqualified, in propOrder order, inside the namespaced root element; the setters store
 * the given references without checks.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Event by which a CHE reports the step of its job sequence it has reached.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cheid",
    "jobID",
    "sequenceStatus"
})
@XmlRootElement(name = "CHESequenceEvent", namespace = "kalmar.com/SN4/messages")
public class CHESequenceEvent extends Event implements Serializable {

    private static final long serialVersionUID = 1L;

    // Required in the schema, but setCHEID does not check for null, so a caller must set it before
    // marshalling to get a CHEID element.
    @XmlElement(name = "CHEID", namespace = "", required = true)
    protected String cheid;
    // The only optional field: a null jobID leaves the JobID element out of the XML.
    @XmlElement(name = "JobID", namespace = "")
    protected JobIdentification jobID;
    // The step travels as its XML literal, e.g. REACHED_ORIGIN as ReachedOrigin, and XmlSchemaType
    // gives it the schema type string.
    @XmlElement(name = "SequenceStatus", namespace = "", required = true)
    @XmlSchemaType(name = "string")
    protected CHESequenceStatusEnum sequenceStatus;

    /**
     * Gets the ID of the CHE.
     *
     * @return the ID of the CHE, or null when not set
     */
    public String getCHEID() {
        return cheid;
    }

    /**
     * Sets the ID of the CHE.
     *
     * @param inValue the ID of the CHE
     */
    public void setCHEID(final String inValue) {
        cheid = inValue;
    }

    /**
     * Gets the job the CHE works on, if any.
     *
     * @return the job the CHE works on, if any, or null when not set
     */
    public JobIdentification getJobID() {
        return jobID;
    }

    /**
     * Sets the job the CHE works on, if any.
     *
     * @param inValue the job the CHE works on, if any, null to leave it out
     */
    public void setJobID(final JobIdentification inValue) {
        jobID = inValue;
    }

    /**
     * Gets the step of the sequence reached.
     *
     * @return the step of the sequence reached, or null when not set
     */
    public CHESequenceStatusEnum getSequenceStatus() {
        return sequenceStatus;
    }

    /**
     * Sets the step of the sequence reached.
     *
     * @param inValue the step of the sequence reached
     */
    public void setSequenceStatus(final CHESequenceStatusEnum inValue) {
        sequenceStatus = inValue;
    }

}
