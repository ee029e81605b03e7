package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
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
 *         &lt;element name="ContainerInformation" type="{kalmar.com/common/container}ContainerInfoBase"/>
 *         &lt;element name="Action" type="{kalmar.com/common/container}ContainerActionEnum"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"containerInformation", "action"})
@XmlRootElement(name = "ContainerResponse", namespace = "kalmar.com/common/messages")
public class ContainerResponse
    extends Response implements Serializable{

    // A root element in kalmar.com/common/messages. Its two elements follow the inherited Response
    // content in the order ContainerInformation, then Action. Changing serialVersionUID breaks
    // reading earlier serialized instances.
    private final static long serialVersionUID = 1L;
    // The schema requires this value, but nothing here enforces it; it is null until set.
    @XmlElement(name = "ContainerInformation", required = true)
    protected ContainerInfoBase containerInformation;
    // Written as the enum's schema string literal. It is null until set, although the schema
    // requires it.
    @XmlElement(name = "Action", required = true)
    @XmlSchemaType(name = "string")
    protected ContainerActionEnum action;

    /**
     * Gets the value of the containerInformation property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerInfoBase }
     *     
     */
    public ContainerInfoBase getContainerInformation() {
        return containerInformation;
    }

    /**
     * Sets the value of the containerInformation property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerInfoBase }
     *     
     */
    public void setContainerInformation(ContainerInfoBase value) {
        this.containerInformation = value;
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

}
