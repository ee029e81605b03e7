/*
 * Describes one group of moves entirely through XML attributes, so an entry is an empty element
 * carrying CompositionType, ContainerLength and Quantity, plus VesselVisitID, BayID and
 * WorkQueueID when set. Attributes have no order, so no propOrder is declared. STSCycleEvent holds
 * these in its Discharge and Load lists.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * One group of QC moves in an STSCycleEvent: moves of one composition type, container
 * length, vessel visit and work queue, with their number.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "STSCycleInformation", namespace = "kalmar.com/SN4/types")
public class STSCycleInformation implements Serializable {

    /**
     * Java serialization version for this group type.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Written as a string attribute; a null value leaves the attribute out.
     */
    @XmlAttribute(name = "CompositionType", required = true)
    @XmlSchemaType(name = "string")
    protected CompositionTypeEnum compositionType;
    /**
     * Primitive longs default to 0 and are always written, so an unset length or quantity goes out
     * as 0 rather than being left out; reading a message without them also yields 0.
     */
    @XmlAttribute(name = "ContainerLength", required = true)
    protected long containerLength;
    @XmlAttribute(name = "Quantity", required = true)
    protected long quantity;
    /**
     * The three IDs are optional attributes: null omits them, and an absent attribute reads back
     * as null.
     */
    @XmlAttribute(name = "VesselVisitID")
    protected String vesselVisitID;
    @XmlAttribute(name = "BayID")
    protected String bayID;
    @XmlAttribute(name = "WorkQueueID")
    protected String workQueueID;

    /**
     * Gets the composition type of the moves.
     *
     * @return the composition type of the moves, or null when not set
     */
    public CompositionTypeEnum getCompositionType() {
        return compositionType;
    }

    /**
     * Sets the composition type of the moves.
     *
     * @param inValue the composition type of the moves
     */
    public void setCompositionType(final CompositionTypeEnum inValue) {
        compositionType = inValue;
    }

    /**
     * Gets the container length in millimetres.
     *
     * @return the container length in millimetres
     */
    public long getContainerLength() {
        return containerLength;
    }

    /**
     * Sets the container length in millimetres.
     *
     * @param inValue the container length in millimetres
     */
    public void setContainerLength(final long inValue) {
        // No range check: any long, including 0 or a negative value, is stored and marshalled as
        // given.
        containerLength = inValue;
    }

    /**
     * Gets the number of moves.
     *
     * @return the number of moves
     */
    public long getQuantity() {
        return quantity;
    }

    /**
     * Sets the number of moves.
     *
     * @param inValue the number of moves
     */
    public void setQuantity(final long inValue) {
        // Likewise unchecked; a value of 0 marshals as Quantity="0".
        quantity = inValue;
    }

    /**
     * Gets the ID of the vessel visit.
     *
     * @return the ID of the vessel visit, or null when not set
     */
    public String getVesselVisitID() {
        return vesselVisitID;
    }

    /**
     * Sets the ID of the vessel visit.
     *
     * @param inValue the ID of the vessel visit, null to leave it out
     */
    public void setVesselVisitID(final String inValue) {
        vesselVisitID = inValue;
    }

    /**
     * Sets the ID of the vessel bay.
     *
     * @param inValue the ID of the vessel bay, null to leave it out
     */
    public void setBayID(final String inValue) {
        bayID = inValue;
    }

    /**
     * Gets the ID of the work queue.
     *
     * @return the ID of the work queue, or null when not set
     */
    public String getWorkQueueID() {
        return workQueueID;
    }

    /**
     * Sets the ID of the work queue.
     *
     * @param inValue the ID of the work queue, null to leave it out
     */
    public void setWorkQueueID(final String inValue) {
        workQueueID = inValue;
    }

}
