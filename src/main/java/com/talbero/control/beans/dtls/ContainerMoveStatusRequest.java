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
 *     &lt;extension base="{kalmar.com/common/messages}Request">
 *       &lt;sequence>
 *         &lt;element name="ContainerMoveID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"containerMoveID"})
@XmlRootElement(name = "ContainerMoveStatusRequest", namespace = "kalmar.com/TOS/messages")
public class ContainerMoveStatusRequest
    extends Request implements Serializable
{

    // Changing this number breaks reading instances serialized with the old one.
    private final static long serialVersionUID = 1L;
    // A single move ID, unlike the list in ContainerMoveStatusBase. The type is anonymous, so it
    // appears only as the ContainerMoveStatusRequest root element in kalmar.com/TOS/messages,
    // after the inherited Request content.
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
