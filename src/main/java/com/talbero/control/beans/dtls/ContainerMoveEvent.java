package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root event whose only child is the required move status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "moveStatus"
})
@XmlRootElement(name = "ContainerMoveEvent", namespace = "kalmar.com/TOS/messages")
public class ContainerMoveEvent
    extends Event
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Declared as ContainerMoveStatusBase, so a subclass such as ContainerMoveInterrupted or
    // ContainerMoveRejected is written with its xsi:type. The setter accepts null, which omits the
    // element.
    @XmlElement(name = "MoveStatus", required = true)
    protected ContainerMoveStatusBase moveStatus;

    /**
     * Gets the value of the moveStatus property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerMoveStatusBase }
     *     
     */
    public ContainerMoveStatusBase getMoveStatus() {
        return moveStatus;
    }

    /**
     * Sets the value of the moveStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerMoveStatusBase }
     *     
     */
    public void setMoveStatus(ContainerMoveStatusBase value) {
        this.moveStatus = value;
    }

}
