package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Truck (hauler) information including list of chassis
 * 
 * <p>Java class for TruckInformation complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TruckInformation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{kalmar.com/TOS/extension}Chassis" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TruckInformation", namespace = "kalmar.com/TOS/extension", propOrder = {
    "chassis"
})
public class TruckInformation
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Chassis elements name the TOS extension namespace explicitly, matching the schema's ref to
    // the global Chassis element. The list holds ChassisInformation objects.
    @XmlElement(name = "Chassis", namespace = "kalmar.com/TOS/extension", required = true)
    protected List<ChassisInformation> chassis;

    /**
     * Gets the value of the chassis property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is do not a <CODE>set</CODE> method for the chassis property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getChassis().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ChassisInformation }
     * 
     * 
     */
    public List<ChassisInformation> getChassis() {
        // Null until first read. An empty list and a never-read list both write no Chassis
        // element, though the schema wants at least one.
        if (chassis == null) {
            chassis = new ArrayList<ChassisInformation>();
        }
        return this.chassis;
    }

}
