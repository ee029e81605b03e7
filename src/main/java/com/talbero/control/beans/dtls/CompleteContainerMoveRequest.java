package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerMoveID"
})
@XmlRootElement(name = "CompleteContainerMoveRequest", namespace = "kalmar.com/TOS/messages")
public class CompleteContainerMoveRequest
    extends Request
    implements Serializable
{

    // Changing this value breaks deserialization of instances serialized with the old one.
    private final static long serialVersionUID = 1L;
    // This is the only element this type adds to Request. The root element sits in the TOS
    // messages namespace and is matched on unmarshal by both name and namespace. required = true
    // is not checked by the setter.
    @XmlElement(name = "ContainerMoveID", required = true)
    protected String containerMoveID;

    /**
     * Gets the value of the containerMoveID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContainerMoveID() {
        return containerMoveID;
    }

    /**
     * Sets the value of the containerMoveID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContainerMoveID(String value) {
        this.containerMoveID = value;
    }

}
