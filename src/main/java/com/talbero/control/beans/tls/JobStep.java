/*
 * Describes one step of a job order as an XML type: the step number and kind are written as
 * attributes, and the target and completion flag as elements in propOrder order. With field access
 * JAXB binds the four fields directly. The target is typed as TargetBase, so a subclass such as
 * ParkTarget can be placed there. The getters and setters neither check nor convert, so a value
 * read back is exactly the one set.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * One step of a job: its number within the job and its kind (the ID and Type attributes),
 * its target and whether the CHE may complete it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobStep", namespace = "kalmar.com/SN4/types", propOrder = {
    "target",
    "allowedToComplete"
})
public class JobStep implements Serializable {

    private static final long serialVersionUID = 1L;

    // A primitive long, so an unset step number reads and is written as 0, which lies outside the
    // range counted from 1.
    @XmlAttribute(name = "ID", required = true)
    protected long id;
    @XmlElement(name = "Target", required = true)
    protected TargetBase target;
    // A Boolean rather than a boolean so that null can mean the element is left out. Under the
    // schema default an absent element means true, so false must be set explicitly to forbid
    // completion, and readers of this field should treat null as true.
    @XmlElement(name = "AllowedToComplete", defaultValue = "true")
    protected Boolean allowedToComplete;
    // An attribute holding the JobTypeEnum literal: type PICK is written as Type="Pick", and
    // XmlSchemaType string gives the attribute a plain string type in the schema.
    @XmlAttribute(name = "Type", required = true)
    @XmlSchemaType(name = "string")
    protected JobTypeEnum type;

    /**
     * Gets the number of the step within the job, counted from 1.
     *
     * @return the number of the step within the job, counted from 1
     */
    public long getID() {
        return id;
    }

    /**
     * Sets the number of the step within the job, counted from 1.
     *
     * @param inValue the number of the step within the job, counted from 1
     */
    public void setID(final long inValue) {
        id = inValue;
    }

    /**
     * Gets the target of the step.
     *
     * @return the target of the step, or null when not set
     */
    public TargetBase getTarget() {
        return target;
    }

    /**
     * Sets the target of the step.
     *
     * @param inValue the target of the step
     */
    public void setTarget(final TargetBase inValue) {
        target = inValue;
    }

    /**
     * Gets the flag telling whether the CHE may complete the step.
     *
     * @return the flag, or null when the element is absent (the schema default is true)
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

    /**
     * Gets the kind of the step.
     *
     * @return the kind of the step, or null when not set
     */
    public JobTypeEnum getType() {
        return type;
    }

    /**
     * Sets the kind of the step.
     *
     * @param inValue the kind of the step
     */
    public void setType(final JobTypeEnum inValue) {
        type = inValue;
    }

}
