/*
 * Root message by which the TLS reports the progress of one job step. There are getters but no
 * setters, so the fields are filled only by unmarshalling. The root element sits in the messages
 * namespace while every child is bound with an empty namespace, so the children are unqualified in
 * the XML. JAXB writes the properties inherited from Event before these, and then follows
 * propOrder; the step is identified through the nested JobStepID, which wraps the
 * JobIdentification of its job.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Event by which the TLS reports the progress of one step of a job: whether the point of
 * no return is passed, whether the step is completed, and the estimated time of completion.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "jobStepID",
    "pnrPassed",
    "completed",
    "etc"
})
@XmlRootElement(name = "JobStepEvent", namespace = "kalmar.com/SN4/messages")
public class JobStepEvent extends Event implements Serializable {

    private static final long serialVersionUID = 1L;

    // With namespace "", a JobStepID element qualified with the messages namespace does not match
    // on unmarshal and the field stays null.
    @XmlElement(name = "JobStepID", namespace = "", required = true)
    protected JobStepEvent.JobStepID jobStepID;
    // Primitive flags: if an incoming message lacks PNRPassed or Completed, the field stays false,
    // which cannot be told apart from an explicit false.
    @XmlElement(name = "PNRPassed", namespace = "", required = true)
    protected boolean pnrPassed;
    @XmlElement(name = "Completed", namespace = "", required = true)
    protected boolean completed;
    // Optional xs:dateTime: getETC returns null when the element is absent. When it is present,
    // the XMLGregorianCalendar keeps the time zone as given, which is undefined if the message
    // carries none.
    @XmlElement(name = "ETC", namespace = "")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar etc;

    /**
     * Gets the identification of the step.
     *
     * @return the identification of the step, or null when not set
     */
    public JobStepEvent.JobStepID getJobStepID() {
        return jobStepID;
    }

    /**
     * Gets the flag telling whether the point of no return is passed.
     *
     * @return the flag telling whether the point of no return is passed
     */
    public boolean isPNRPassed() {
        return pnrPassed;
    }

    /**
     * Gets the flag telling whether the step is completed.
     *
     * @return the flag telling whether the step is completed
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Gets the estimated time of completion.
     *
     * @return the estimated time of completion, or null when not set
     */
    public XMLGregorianCalendar getETC() {
        return etc;
    }

    /**
     * Identification of the step reported: the job it belongs to.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "jobID"
    })
    public static class JobStepID implements Serializable {

        // JobStepID must be Serializable because the outer event holds it in a non-transient
        // field, and Java serialization would otherwise throw NotSerializableException for the
        // whole event.
        private static final long serialVersionUID = 1L;

        // The only child of JobStepID, also unqualified: the step is identified through the
        // JobIdentification of its job.
        @XmlElement(name = "JobID", namespace = "", required = true)
        protected JobIdentification jobID;

        /**
         * Gets the identification of the job the step belongs to.
         *
         * @return the identification of the job, or null when not set
         */
        public JobIdentification getJobID() {
            return jobID;
        }

    }

}
