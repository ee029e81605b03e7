/*
 * Identifies a job step by its number as XML text content, qualified by the JobID and JobVersion
 * attributes on the same element. The three values are only read and written through plain
 * accessors.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobStepID", namespace = "kalmar.com/TOS/job/types", propOrder = {
    "value"
})
public class JobStepID
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // @XmlValue makes this number the element's body rather than a child element, so the type can
    // carry attributes but no child elements.
    @XmlValue
    @XmlSchemaType(name = "unsignedInt")
    protected long value;
    @XmlAttribute(name = "JobID", required = true)
    protected String jobID;
    // Kept as long because unsignedInt reaches 4294967295, beyond the range of int.
    @XmlAttribute(name = "JobVersion", required = true)
    @XmlSchemaType(name = "unsignedInt")
    protected long jobVersion;

    
    public long getValue() {
        return value;
    }

    
    public void setValue(long value) {
        this.value = value;
    }

    
    public String getJobID() {
        return jobID;
    }

    
    public void setJobID(String value) {
        this.jobID = value;
    }

    
    public long getJobVersion() {
        return jobVersion;
    }

    
    public void setJobVersion(long value) {
        this.jobVersion = value;
    }

}
