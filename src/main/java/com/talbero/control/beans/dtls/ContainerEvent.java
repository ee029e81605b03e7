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
 * Anonymous type (empty name) bound only as the ContainerEvent root element. propOrder fixes the
 * child order and must name exactly the mapped fields; otherwise building the JAXB context fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerInformation",
    "action",
    "cheid"
})
@XmlRootElement(name = "ContainerEvent", namespace = "kalmar.com/common/messages")
public class ContainerEvent
    extends Event
    implements Serializable
{

    // Fixed at 1. Changing it makes previously serialized instances fail to deserialize.
    private final static long serialVersionUID = 1L;
    // Entries are declared as the abstract ContainerInfoBase, so each is written with the xsi:type
    // of its concrete class. That class must be one listed in ContainerInfoBase's XmlSeeAlso.
    @XmlElement(name = "ContainerInformation", required = true)
    protected List<ContainerInfoBase> containerInformation;
    @XmlElement(name = "Action", required = true)
    @XmlSchemaType(name = "string")
    protected ContainerActionEnum action;
    // Optional. A null value leaves the CHEID element out of the output.
    @XmlElement(name = "CHEID")
    protected String cheid;

    /**
     * Gets the value of the containerInformation property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the containerInformation property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContainerInformation().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ContainerInfoBase }
     * 
     * 
     */
    public List<ContainerInfoBase> getContainerInformation() {
        // With field access, JAXB leaves this null when no element is read. Creating the list here
        // means callers never get null.
        if (containerInformation == null) {
            containerInformation = new ArrayList<ContainerInfoBase>();
        }
        return this.containerInformation;
    }

    /**
     * Gets the value of the action property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerActionEnum }
     *     
     */
    public ContainerActionEnum getAction() {
        return action;
    }

    /**
     * Sets the value of the action property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerActionEnum }
     *     
     */
    public void setAction(ContainerActionEnum value) {
        this.action = value;
    }

    /**
     * Gets the value of the cheid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCHEID() {
        return cheid;
    }

    /**
     * Sets the value of the cheid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCHEID(String value) {
        this.cheid = value;
    }

}
