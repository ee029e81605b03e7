/*
 * Carries one job step update as a root XML event: the step's ID, the PNRPassed and Completed
 * flags, and an ETC time. Field access binds the four fields directly, and propOrder fixes the
 * order in which their elements are written.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "jobStepID",
    "pnrPassed",
    "completed",
    "etc"
})
@XmlRootElement(name = "JobStepEvent", namespace = "kalmar.com/TOS/messages")
public class JobStepEvent
    extends Event
    implements Serializable
{

    // Fixed at 1, so Java serialization accepts stored instances as long as the fields stay
    // compatible.
    private final static long serialVersionUID = 1L;
    @XmlElement(name = "JobStepID", required = true)
    protected JobStepID jobStepID;
    // Primitive boolean, so it is always written, and it reads as false when the PNRPassed element
    // is absent; the same holds for completed.
    @XmlElement(name = "PNRPassed")
    protected boolean pnrPassed;
    @XmlElement(name = "Completed")
    protected boolean completed;
    // Mapped as an XML dateTime; null leaves the ETC element out.
    @XmlElement(name = "ETC")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar etc;

    
    public JobStepID getJobStepID() {
        return jobStepID;
    }

    
    public void setJobStepID(JobStepID value) {
        this.jobStepID = value;
    }

    
    public boolean isPNRPassed() {
        return pnrPassed;
    }

    
    public void setPNRPassed(boolean value) {
        this.pnrPassed = value;
    }

    
    public boolean isCompleted() {
        return completed;
    }

    
    public void setCompleted(boolean value) {
        this.completed = value;
    }

    
    public XMLGregorianCalendar getETC() {
        return etc;
    }

    
    public void setETC(XMLGregorianCalendar value) {
        this.etc = value;
    }

}
