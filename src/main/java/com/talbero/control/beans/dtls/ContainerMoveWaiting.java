package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContainerMoveWaiting complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ContainerMoveWaiting">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/move/types}ContainerMoveStatusBase">
 *       &lt;sequence>
 *         &lt;element name="ReasonCode" type="{kalmar.com/TOS/move/enums}ContainerMoveWaitingEnum"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerMoveWaiting", namespace = "kalmar.com/TOS/move/types", propOrder = {"reasonCode"})
public class ContainerMoveWaiting
    extends ContainerMoveStatusBase implements Serializable{

    // Changing this number breaks reading earlier serialized instances.
    private final static long serialVersionUID = 1L;
    // The schema requires this value, but it is null until set, and the setter does not reject
    // null. It is marshalled after the base's ContainerMoveID and CHEID elements, with xsi:type
    // ContainerMoveWaiting when held as a ContainerMoveStatusBase.
    @XmlElement(name = "ReasonCode", required = true)
    @XmlSchemaType(name = "string")
    protected ContainerMoveWaitingEnum reasonCode;

    /**
     * Gets the value of the reasonCode property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerMoveWaitingEnum }
     *     
     */
    public ContainerMoveWaitingEnum getReasonCode() {
        return reasonCode;
    }

    /**
     * Sets the value of the reasonCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerMoveWaitingEnum }
     *     
     */
    public void setReasonCode(ContainerMoveWaitingEnum value) {
        this.reasonCode = value;
    }

}
