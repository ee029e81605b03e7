/*
 * Snapshot of one CHE's state, carried by both CHEStatusEvent and CHEStatusResponse. Scalar fields
 * have a getter and setter and are held by reference; the two lists have only lazy getters, so
 * callers fill them by adding to the returned list. JAXB reads and writes the fields directly and
 * emits the seven children in propOrder order, which differs from the order of the accessors
 * below.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * State of one CHE: whether it is operational, how it is driven, its restrictions, where it is
 * parked and which stacks it stands outside its working area in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CHEStatus", namespace = "kalmar.com/SN4/types", propOrder = {
    "cheid",
    "operational",
    "mode",
    "restrictions",
    "jobID",
    "parkPosition",
    "stackOutOfWorkingArea"
})
public class CHEStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    // Required in the schema together with Operational and Mode; none of the setters checks for
    // null, so a bean missing one of them is still accepted by this class.
    @XmlElement(name = "CHEID", required = true)
    protected String cheid;
    @XmlElement(name = "Operational", required = true)
    @XmlSchemaType(name = "string")
    protected CHEStatusEnum operational;
    @XmlElement(name = "Mode", required = true)
    @XmlSchemaType(name = "string")
    protected CHEModeEnum mode;
    // Each restriction is its own Restrictions element holding a LimpModeEnum literal, so two
    // restrictions marshal as two sibling Restrictions elements.
    @XmlElement(name = "Restrictions")
    @XmlSchemaType(name = "string")
    protected List<LimpModeEnum> restrictions;
    @XmlElement(name = "JobID")
    protected JobIdentification jobID;
    // Declared with the abstract base type, so JAXB marks a CHEParkPosition with xsi:type on
    // output and resolves it on input through the XmlSeeAlso on CHEParkPositionBase.
    @XmlElement(name = "ParkPosition")
    protected CHEParkPositionBase parkPosition;
    // One StackOutOfWorkingArea element per entry; the list may hold none, one or more stacks.
    @XmlElement(name = "StackOutOfWorkingArea")
    protected List<StackBase> stackOutOfWorkingArea;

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
     * @return the job the CHE works on, or null when not set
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
     * Gets the operational state.
     *
     * @return the operational state, or null when not set
     */
    public CHEStatusEnum getOperational() {
        return operational;
    }

    /**
     * Sets the operational state.
     *
     * @param inValue the operational state
     */
    public void setOperational(final CHEStatusEnum inValue) {
        operational = inValue;
    }

    /**
     * Gets the mode in which the CHE is driven.
     *
     * @return the mode in which the CHE is driven, or null when not set
     */
    public CHEModeEnum getMode() {
        return mode;
    }

    /**
     * Sets the mode in which the CHE is driven.
     *
     * @param inValue the mode in which the CHE is driven
     */
    public void setMode(final CHEModeEnum inValue) {
        mode = inValue;
    }

    /**
     * Returns the live list of restrictions under which the CHE works (empty when it has none); it
     * is created empty on first use, so adding to it changes this bean.
     *
     * @return the list, never null
     */
    public List<LimpModeEnum> getRestrictions() {
        // Lazy creation covers both a fresh bean and one unmarshalled without Restrictions
        // elements; either way the caller gets a usable list, and an empty list writes no
        // elements.
        if (restrictions == null) {
            restrictions = new ArrayList<LimpModeEnum>();
        }
        return restrictions;
    }

    /**
     * Gets the park position of the CHE.
     *
     * @return the park position of the CHE, or null when not set
     */
    public CHEParkPositionBase getParkPosition() {
        return parkPosition;
    }

    /**
     * Sets the park position of the CHE.
     *
     * @param inValue the park position of the CHE, null to leave it out
     */
    public void setParkPosition(final CHEParkPositionBase inValue) {
        parkPosition = inValue;
    }

    /**
     * Returns the live list of stacks the CHE stands in outside its working area; it is created
     * empty on first use, so adding to it changes this bean.
     *
     * @return the list, never null
     */
    public List<StackBase> getStackOutOfWorkingArea() {
        // Same lazy creation as getRestrictions: the returned list is the field itself, so
        // removing entries here also removes them from the XML written later.
        if (stackOutOfWorkingArea == null) {
            stackOutOfWorkingArea = new ArrayList<StackBase>();
        }
        return stackOutOfWorkingArea;
    }

}
