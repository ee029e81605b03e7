package com.talbero.control.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * <p>Java class for CraneInstructionType complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="CraneInstructionType">
 *   &lt;attribute ref="{}loc-id" use="required"/>
 *   &lt;attribute ref="{}loc-gkey" use="required"/>
 *   &lt;attribute ref="{}loc-slot" use="required"/>
 *   &lt;attribute ref="{}sequence"/>
 *   &lt;attribute ref="{}workqueue_name"/>
 *   &lt;attribute ref="{}workqueue_gkey"/>
 *   &lt;attribute ref="{}workqueue_pkey"/>
 *   &lt;attribute ref="{}status"/>
 *   &lt;attribute ref="{}twin_with"/>
 *   &lt;attribute ref="{}isTandemWithNext"/>
 *   &lt;attribute ref="{}isTandemWithPrev"/>
 *   &lt;attribute ref="{}suspendState"/>
 * &lt;/complexType>
 * </pre>
 * 
 */
@SuppressWarnings("all")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CraneInstructionType")
public class CraneInstructionType {

    /**
     * With field access, JAXB binds these fields directly rather than the accessors. The
     * annotation names are the wire format: they mix dashes, underscores and camel case, and
     * renaming one changes the XML.
     */
    @XmlAttribute(name = "loc-id", required = true)
    protected String locId;
    /**
     * A primitive long, so an absent attribute leaves 0, which cannot be told apart from an
     * explicit 0.
     */
    @XmlAttribute(name = "loc-gkey", required = true)
    protected long locGkey;
    @XmlAttribute(name = "loc-slot", required = true)
    protected String locSlot;
    /**
     * Optional attributes use wrapper types. Null means absent, and the attribute is then left out
     * when marshalled.
     */
    @XmlAttribute(name = "sequence")
    protected Long sequence;
    @XmlAttribute(name = "workqueue_name")
    protected String workqueueName;
    @XmlAttribute(name = "workqueue_gkey")
    protected Long workqueueGkey;
    @XmlAttribute(name = "workqueue_pkey")
    protected Long workqueuePkey;
    /**
     * XML values are the enum constant names PLANNED and COMPLETE, since no other values are
     * mapped.
     */
    @XmlAttribute(name = "status")
    protected CiStatusType status;
    @XmlAttribute(name = "twin_with")
    protected String twinWith;
    /**
     * A Boolean, not a boolean, so absent stays null rather than false.
     */
    @XmlAttribute(name = "isTandemWithNext")
    protected Boolean isTandemWithNext;
    @XmlAttribute(name = "isTandemWithPrev")
    protected Boolean isTandemWithPrev;
    /**
     * XML values are the constant names NONE, SUSPEND and BYPASS. Null means the attribute was not
     * given.
     */
    @XmlAttribute(name = "suspendState")
    protected SuspendStateType suspendState;

    /**
     * Gets the value of the locId property.
     * 
     * @return possible object is
     * {@link String }
     *     
     */
    public String getLocId() {
        return locId;
    }

    /**
     * Sets the value of the locId property.
     * 
     * @param value allowed object is
     * {@link String }
     *     
     */
    public void setLocId(String value) {
        this.locId = value;
    }

    /**
     * Gets the value of the locGkey property.
     * 
     */
    public long getLocGkey() {
        // Returns 0 when loc-gkey was never set or unmarshalled.
        return locGkey;
    }

    /**
     * Sets the value of the locGkey property.
     * 
     */
    public void setLocGkey(long value) {
        this.locGkey = value;
    }

    /**
     * Gets the value of the locSlot property.
     * 
     * @return possible object is
     * {@link String }
     *     
     */
    public String getLocSlot() {
        return locSlot;
    }

    /**
     * Sets the value of the locSlot property.
     * 
     * @param value allowed object is
     * {@link String }
     *     
     */
    public void setLocSlot(String value) {
        this.locSlot = value;
    }

    /**
     * Gets the value of the sequence property.
     * 
     * @return possible object is
     * {@link Long }
     *     
     */
    public Long getSequence() {
        return sequence;
    }

    /**
     * Sets the value of the sequence property.
     * 
     * @param value allowed object is
     * {@link Long }
     *     
     */
    public void setSequence(Long value) {
        this.sequence = value;
    }

    /**
     * Gets the value of the workqueueName property.
     * 
     * @return possible object is
     * {@link String }
     *     
     */
    public String getWorkqueueName() {
        return workqueueName;
    }

    /**
     * Sets the value of the workqueueName property.
     * 
     * @param value allowed object is
     * {@link String }
     *     
     */
    public void setWorkqueueName(String value) {
        this.workqueueName = value;
    }

    /**
     * Gets the value of the workqueueGkey property.
     * 
     * @return possible object is
     * {@link Long }
     *     
     */
    public Long getWorkqueueGkey() {
        return workqueueGkey;
    }

    /**
     * Sets the value of the workqueueGkey property.
     * 
     * @param value allowed object is
     * {@link Long }
     *     
     */
    public void setWorkqueueGkey(Long value) {
        this.workqueueGkey = value;
    }

    /**
     * Gets the value of the workqueuePkey property.
     * 
     * @return possible object is
     * {@link Long }
     *     
     */
    public Long getWorkqueuePkey() {
        return workqueuePkey;
    }

    /**
     * Sets the value of the workqueuePkey property.
     * 
     * @param value allowed object is
     * {@link Long }
     *     
     */
    public void setWorkqueuePkey(Long value) {
        this.workqueuePkey = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return possible object is
     * {@link CiStatusType }
     *     
     */
    public CiStatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value allowed object is
     * {@link CiStatusType }
     *     
     */
    public void setStatus(CiStatusType value) {
        this.status = value;
    }

    /**
     * Gets the value of the twinWith property.
     * 
     * @return possible object is
     * {@link String }
     *     
     */
    public String getTwinWith() {
        return twinWith;
    }

    /**
     * Sets the value of the twinWith property.
     * 
     * @param value allowed object is
     * {@link String }
     *     
     */
    public void setTwinWith(String value) {
        this.twinWith = value;
    }

    /**
     * Gets the value of the isTandemWithNext property.
     * 
     * @return possible object is
     * {@link Boolean }
     *     
     */
    public Boolean isIsTandemWithNext() {
        // May return null. Unboxing it straight into a boolean throws NullPointerException.
        return isTandemWithNext;
    }

    /**
     * Sets the value of the isTandemWithNext property.
     * 
     * @param value allowed object is
     * {@link Boolean }
     *     
     */
    public void setIsTandemWithNext(Boolean value) {
        this.isTandemWithNext = value;
    }

    /**
     * Gets the value of the isTandemWithPrev property.
     * 
     * @return possible object is
     * {@link Boolean }
     *     
     */
    public Boolean isIsTandemWithPrev() {
        // May return null, like isIsTandemWithNext.
        return isTandemWithPrev;
    }

    /**
     * Sets the value of the isTandemWithPrev property.
     * 
     * @param value allowed object is
     * {@link Boolean }
     *     
     */
    public void setIsTandemWithPrev(Boolean value) {
        this.isTandemWithPrev = value;
    }

    /**
     * Gets the value of the suspendState property.
     * 
     * @return possible object is
     * {@link SuspendStateType }
     *     
     */
    public SuspendStateType getSuspendState() {
        // Null when absent; it does not default to NONE.
        return suspendState;
    }

    /**
     * Sets the value of the suspendState property.
     * 
     * @param value allowed object is
     * {@link SuspendStateType }
     *     
     */
    public void setSuspendState(SuspendStateType value) {
        this.suspendState = value;
    }

}
