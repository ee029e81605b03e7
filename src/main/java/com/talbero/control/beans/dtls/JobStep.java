package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobStep complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="JobStep">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="JobStepID" type="{kalmar.com/TOS/job/types}JobStepID"/>
 *         &lt;element name="Target" type="{kalmar.com/common/types}TargetBase"/>
 *         &lt;element name="AllowedToComplete" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Type" use="required" type="{kalmar.com/TOS/job/enums}JobTypeEnum" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobStep", namespace = "kalmar.com/TOS/job/types", propOrder = {
    "jobStepID",
    "target",
    "allowedToComplete"
})
public class JobStep
    implements Serializable {

    // This is one step of a job: an identifier, a target and a completion flag as elements, with
    // the job type as an attribute.
    private final static long serialVersionUID = 1L;
    @XmlElement(name = "JobStepID", required = true)
    protected JobStepID jobStepID;
    // The field is declared as TargetBase, and the concrete target is marked with xsi:type.
    @XmlElement(name = "Target", required = true)
    protected TargetBase target;
    // This is a boxed Boolean and is null when the element is absent. The default of true applies
    // only when the element is present but empty. A caller that wants the schema default must map
    // null to true, because unboxing null throws NullPointerException.
    @XmlElement(name = "AllowedToComplete", defaultValue = "true")
    protected Boolean allowedToComplete;
    // Type is an attribute on the JobStep tag, so it is not listed in propOrder, which orders only
    // elements.
    @XmlAttribute(name = "Type", required = true)
    protected JobTypeEnum type;

    /**
     * Gets the value of the jobStepID property.
     *
     * @return
     *     possible object is
     *     {@link JobStepID }
     *
     */
    public JobStepID getJobStepID() {
        return jobStepID;
    }

    /**
     * Sets the value of the jobStepID property.
     *
     * @param value
     *     allowed object is
     *     {@link JobStepID }
     *
     */
    public void setJobStepID(JobStepID value) {
        this.jobStepID = value;
    }

    /**
     * Gets the value of the target property.
     *
     * @return
     *     possible object is
     *     {@link TargetBase }
     *
     */
    public TargetBase getTarget() {
        return target;
    }

    /**
     * Sets the value of the target property.
     *
     * @param value
     *     allowed object is
     *     {@link TargetBase }
     *
     */
    public void setTarget(TargetBase value) {
        this.target = value;
    }

    /**
     * Gets the value of the allowedToComplete property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isAllowedToComplete() {
        // This may return null when AllowedToComplete was absent.
        return allowedToComplete;
    }

    /**
     * Sets the value of the allowedToComplete property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setAllowedToComplete(Boolean value) {
        this.allowedToComplete = value;
    }

    /**
     * Gets the value of the type property.
     *
     * @return
     *     possible object is
     *     {@link JobTypeEnum }
     *
     */
    public JobTypeEnum getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value
     *     allowed object is
     *     {@link JobTypeEnum }
     *
     */
    public void setType(JobTypeEnum value) {
        this.type = value;
    }

}
