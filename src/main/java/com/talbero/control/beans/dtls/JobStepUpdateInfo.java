/*
 * Describes an update to one job step: the required step ID, an optional new target and an
 * optional flag on whether completion is allowed. It is a typed part of other messages, not a root
 * element.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobStepUpdateInfo", namespace = "kalmar.com/TOS/job/types", propOrder = {
    "jobStepID",
    "target",
    "allowedToComplete"
})
public class JobStepUpdateInfo
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "JobStepID", required = true)
    protected JobStepID jobStepID;
    @XmlElement(name = "Target")
    protected TargetBase target;
    // A boxed Boolean keeps three states, and null leaves the element out; isAllowedToComplete
    // returns that null, so unboxing it straight into boolean throws NullPointerException.
    @XmlElement(name = "AllowedToComplete")
    protected Boolean allowedToComplete;

    
    public JobStepID getJobStepID() {
        return jobStepID;
    }

    
    public void setJobStepID(JobStepID value) {
        this.jobStepID = value;
    }

    
    public TargetBase getTarget() {
        return target;
    }

    
    public void setTarget(TargetBase value) {
        this.target = value;
    }

    
    public Boolean isAllowedToComplete() {
        return allowedToComplete;
    }

    
    public void setAllowedToComplete(Boolean value) {
        this.allowedToComplete = value;
    }

}
