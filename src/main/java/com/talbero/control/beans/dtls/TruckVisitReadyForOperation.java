package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TruckVisitReadyForOperation complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TruckVisitReadyForOperation">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/extension}TruckVisitBase">
 *       &lt;sequence>
 *         &lt;element name="TransferPoint" type="{kalmar.com/common/types}TransferPointBase"/>
 *         &lt;element name="ContainerToTruck" type="{kalmar.com/common/types}ContainerIdentification" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="TruckInformation" type="{kalmar.com/TOS/extension}TruckInformation" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TruckVisitReadyForOperation", namespace = "kalmar.com/TOS/extension", propOrder = {
    "transferPoint",
    "containerToTruck",
    "truckInformation"
})
public class TruckVisitReadyForOperation
    extends TruckVisitBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Identical fields and order to TruckVisitImminent, so a reader tells the two events apart by
    // type name alone. The transfer point must be a registered TransferPointBase subtype, written
    // with xsi:type.
    @XmlElement(name = "TransferPoint", namespace = "kalmar.com/TOS/extension", required = true)
    protected TransferPointBase transferPoint;
    // Optional and unbounded (minOccurs 0). An empty list is a valid message and produces no
    // ContainerToTruck element.
    @XmlElement(name = "ContainerToTruck", namespace = "kalmar.com/TOS/extension")
    protected List<ContainerIdentification> containerToTruck;
    // May be null; the TruckInformation element and its chassis are then omitted entirely.
    @XmlElement(name = "TruckInformation", namespace = "kalmar.com/TOS/extension")
    protected TruckInformation truckInformation;

    /**
     * Gets the value of the transferPoint property.
     * 
     * @return
     *     possible object is
     *     {@link TransferPointBase }
     *     
     */
    public TransferPointBase getTransferPoint() {
        return transferPoint;
    }

    /**
     * Sets the value of the transferPoint property.
     * 
     * @param value
     *     allowed object is
     *     {@link TransferPointBase }
     *     
     */
    public void setTransferPoint(TransferPointBase value) {
        this.transferPoint = value;
    }

    /**
     * Gets the value of the containerToTruck property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is do not a <CODE>set</CODE> method for the containerToTruck property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContainerToTruck().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ContainerIdentification }
     * 
     * 
     */
    public List<ContainerIdentification> getContainerToTruck() {
        // The list is created lazily and returned live, so items added here are what gets
        // marshalled.
        if (containerToTruck == null) {
            containerToTruck = new ArrayList<ContainerIdentification>();
        }
        return this.containerToTruck;
    }

    /**
     * Gets the value of the truckInformation property.
     * 
     * @return
     *     possible object is
     *     {@link TruckInformation }
     *     
     */
    public TruckInformation getTruckInformation() {
        return truckInformation;
    }

    /**
     * Sets the value of the truckInformation property.
     * 
     * @param value
     *     allowed object is
     *     {@link TruckInformation }
     *     
     */
    public void setTruckInformation(TruckInformation value) {
        this.truckInformation = value;
    }

}
