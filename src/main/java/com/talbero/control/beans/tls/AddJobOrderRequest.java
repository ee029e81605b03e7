/*
 * Root message carrying one Job to be added for a CHE; JAXB reads and fills the job field
 * directly, under the root element name given below.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request that hands a new job, with all of its steps, to a CHE of the TLS.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "job"
})
@XmlRootElement(name = "AddJobOrderRequest", namespace = "kalmar.com/SN4/messages")
public class AddJobOrderRequest extends Request implements Serializable {

    private static final long serialVersionUID = 1L;

    // The Job child has namespace "", so it is written unqualified while the root sits in the
    // messages namespace; required only marks it in the schema, and setJob does not reject null.
    @XmlElement(name = "Job", namespace = "", required = true)
    protected Job job;

    /**
     * Gets the job to add.
     *
     * @return the job to add, or null when not set
     */
    public Job getJob() {
        return job;
    }

    /**
     * Sets the job to add.
     *
     * @param inValue the job to add
     */
    public void setJob(final Job inValue) {
        job = inValue;
    }

}
