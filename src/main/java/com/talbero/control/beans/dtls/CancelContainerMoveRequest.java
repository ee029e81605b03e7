package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies the move by its ID string alone, not by a full ContainerMove as
 * AddContainerMoveRequest does.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerMoveID"
})
@XmlRootElement(name = "CancelContainerMoveRequest", namespace = "kalmar.com/TOS/messages")
public class CancelContainerMoveRequest extends Request implements Serializable {

    private final static long serialVersionUID = 1L;
    // Required in the schema only. Without schema validation, JAXB accepts the message with this
    // left null.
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
