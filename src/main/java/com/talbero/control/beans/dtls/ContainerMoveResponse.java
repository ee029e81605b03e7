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
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/messages}Response">
 *       &lt;sequence>
 *         &lt;element name="MoveStatus" type="{kalmar.com/TOS/move/types}ContainerMoveStatusBase"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"moveStatus"})
@XmlRootElement(name = "ContainerMoveResponse", namespace = "kalmar.com/TOS/messages")
public class ContainerMoveResponse
    extends Response implements Serializable
{

    // Changing this number makes earlier serialized instances fail to deserialize with
    // InvalidClassException.
    private final static long serialVersionUID = 1L;
    // Holds one of the subtypes listed in ContainerMoveStatusBase's @XmlSeeAlso, and xsi:type in
    // the XML tells which one. The setter does not enforce required, so null is accepted.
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
