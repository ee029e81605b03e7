/*
 * Carries changes for one job step inside an update request. The step number is a required
 * attribute, while the target and the completion flag are optional elements written only when they
 * are non-null. Unlike JobStep, neither element has a default, so null means that no change is
 * sent for that part.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Changes to one step of a job, sent in an UpdateJobOrderRequest: the number of the step
 * (the ID attribute) and, where they change, its target and whether the CHE may complete it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobStepUpdateInfo", namespace = "kalmar.com/SN4/types", propOrder = {
    "target",
    "allowedToComplete"
})
public class JobStepUpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    // A required attribute held in a primitive, so a bean whose setID was never called is written
    // with ID="0".
    @XmlAttribute(name = "ID", required = true)
    protected long id;
    @XmlElement(name = "Target")
    protected TargetBase target;
    // No defaultValue here, unlike JobStep: null leaves the element out, while TRUE and FALSE are
    // both written.
    @XmlElement(name = "AllowedToComplete")
    protected Boolean allowedToComplete;

    /**
     * Sets the number of the step within the job.
     *
     * @param inValue the number of the step within the job
     */
    public void setID(final long inValue) {
        id = inValue;
    }

    /**
     * Sets the new target of the step.
     *
     * @param inValue the new target of the step, null to leave it out
     */
    public void setTarget(final TargetBase inValue) {
        target = inValue;
    }

    /**
     * Gets the flag telling whether the CHE may complete the step.
     *
     * @return the flag, or null when it is left out
     */
    public Boolean isAllowedToComplete() {
        return allowedToComplete;
    }

    /**
     * Sets the flag telling whether the CHE may complete the step.
     *
     * @param inValue the flag, null to leave it out
     */
    public void setAllowedToComplete(final Boolean inValue) {
        allowedToComplete = inValue;
    }

}
