package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Six elements in this fixed order, with the optional CarrierVisit last. Reordering propOrder
 * changes the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "queueID",
    "virtualBufferID",
    "queueSequence",
    "meterMark",
    "containerMoves",
    "carrierVisit"
})
@XmlRootElement(name = "AddWorkQueueRequest", namespace = "kalmar.com/TOS/messages")
public class AddWorkQueueRequest extends Request implements Serializable {

    // Changing this makes instances serialized before the change unreadable.
    private final static long serialVersionUID = 1L;
    @XmlElement(name = "QueueID", required = true)
    protected String queueID;
    @XmlElement(name = "VirtualBufferID", required = true)
    protected String virtualBufferID;
    // This is a primitive, so the element is always written. An absent element leaves it at 0.0,
    // because the 1.0 default is not applied to a missing element.
    @XmlElement(name = "QueueSequence", defaultValue = "1.0")
    protected double queueSequence;
    // Long because unsignedInt spans 0 to 4294967295, which is beyond int. Null means the element
    // is omitted, and values outside that range are written as given.
    @XmlElement(name = "MeterMark")
    @XmlSchemaType(name = "unsignedInt")
    protected Long meterMark;
    // Wrapper element: all moves sit inside one ContainerMoves element. For example, two moves
    // give a ContainerMoves holding two ContainerMove children.
    @XmlElement(name = "ContainerMoves", required = true)
    protected AddWorkQueueRequest.ContainerMoves containerMoves;
    // Declared as the abstract base, so the concrete subclass is marked with xsi:type on the wire.
    @XmlElement(name = "CarrierVisit")
    protected CarrierVisitIdentificationBase carrierVisit;

    /**
     * Gets the value of the queueID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQueueID() {
        return queueID;
    }

    /**
     * Sets the value of the queueID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQueueID(String value) {
        this.queueID = value;
    }

    /**
     * Gets the value of the virtualBufferID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVirtualBufferID() {
        return virtualBufferID;
    }

    /**
     * Sets the value of the virtualBufferID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVirtualBufferID(String value) {
        this.virtualBufferID = value;
    }

    /**
     * Gets the value of the queueSequence property.
     * 
     */
    public double getQueueSequence() {
        return queueSequence;
    }

    /**
     * Sets the value of the queueSequence property.
     * 
     */
    public void setQueueSequence(double value) {
        this.queueSequence = value;
    }

    /**
     * Gets the value of the meterMark property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMeterMark() {
        return meterMark;
    }

    /**
     * Sets the value of the meterMark property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMeterMark(Long value) {
        this.meterMark = value;
    }

    /**
     * Gets the value of the containerMoves property.
     * 
     * @return
     *     possible object is
     *     {@link AddWorkQueueRequest.ContainerMoves }
     *     
     */
    public AddWorkQueueRequest.ContainerMoves getContainerMoves() {
        return containerMoves;
    }

    /**
     * Sets the value of the containerMoves property.
     * 
     * @param value
     *     allowed object is
     *     {@link AddWorkQueueRequest.ContainerMoves }
     *     
     */
    public void setContainerMoves(AddWorkQueueRequest.ContainerMoves value) {
        this.containerMoves = value;
    }

    /**
     * Gets the value of the carrierVisit property.
     * 
     * @return
     *     possible object is
     *     {@link CarrierVisitIdentificationBase }
     *     
     */
    public CarrierVisitIdentificationBase getCarrierVisit() {
        return carrierVisit;
    }

    /**
     * Sets the value of the carrierVisit property.
     * 
     * @param value
     *     allowed object is
     *     {@link CarrierVisitIdentificationBase }
     *     
     */
    public void setCarrierVisit(CarrierVisitIdentificationBase value) {
        this.carrierVisit = value;
    }

    /**
     * <p>Java class for anonymous complex type holding the list of container moves.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "containerMove"
    })
    public static class ContainerMoves implements Serializable {

        private final static long serialVersionUID = 1L;
        // There is no required flag here, so an empty wrapper element is acceptable, unlike
        // leaving out the outer ContainerMoves.
        @XmlElement(name = "ContainerMove")
        protected List<ContainerMove> containerMove;

        /**
         * Gets the value of the containerMove property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the containerMove property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getContainerMove().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link ContainerMove }
         * 
         * 
         */
        public List<ContainerMove> getContainerMove() {
            // Null after unmarshalling an empty wrapper. Additions made through the returned list
            // are what gets marshalled.
            if (containerMove == null) {
                containerMove = new ArrayList<ContainerMove>();
            }
            return this.containerMove;
        }

    }

}
