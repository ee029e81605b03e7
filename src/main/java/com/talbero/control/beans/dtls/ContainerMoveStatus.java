package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerMoveStatus complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ContainerMoveStatus">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/move/types}ContainerMoveStatusBase">
 *       &lt;sequence>
 *         &lt;element name="Status" type="{kalmar.com/TOS/move/enums}ContainerMoveStatusEnum"/>
 *         &lt;element name="ContainerID" type="{kalmar.com/TOS/containers/base}ContainerIDBase" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerMoveStatus", namespace = "kalmar.com/TOS/move/types", propOrder = {"status", "containerID"})
public class ContainerMoveStatus
    extends ContainerMoveStatusBase implements Serializable
{

    // Changing this number breaks deserialization of instances written with the old one.
    private final static long serialVersionUID = 1L;
    // The schema requires this value, but it stays null until set, and the setter accepts null.
    @XmlElement(name = "Status", required = true)
    @XmlSchemaType(name = "string")
    protected ContainerMoveStatusEnum status;
    // Zero or more ContainerID elements, written after Status and after the base's ContainerMoveID
    // and CHEID elements. There is no setter, so callers add to the list returned by
    // getContainerID().
    @XmlElement(name = "ContainerID")
    protected List<ContainerIDBase> containerID;

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerMoveStatusEnum }
     *     
     */
    public ContainerMoveStatusEnum getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerMoveStatusEnum }
     *     
     */
    public void setStatus(ContainerMoveStatusEnum value) {
        this.status = value;
    }

    /**
     * Gets the value of the containerID property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the containerID property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContainerID().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ContainerIDBase }
     * 
     * 
     */
    public List<ContainerIDBase> getContainerID() {
        // The list is created on first access, so this getter never returns null. An empty list
        // marshals to no ContainerID elements, which minOccurs="0" allows.
        if (containerID == null) {
            containerID = new ArrayList<ContainerIDBase>();
        }
        return this.containerID;
    }

}
