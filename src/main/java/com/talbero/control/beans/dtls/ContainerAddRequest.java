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
    "containerInformation",
    "cheid"
})
@XmlRootElement(name = "ContainerAddRequest", namespace = "kalmar.com/common/messages")
public class ContainerAddRequest
    extends Request
    implements Serializable
{

    // The root element is in the common messages namespace, unlike CompleteContainerMoveRequest's
    // TOS messages namespace, so a document that uses the other namespace will not unmarshal to
    // this class.
    private final static long serialVersionUID = 1L;
    // Typed as ContainerInfoBase, so it can hold any subclass. required = true is not checked by
    // the setter.
    @XmlElement(name = "ContainerInformation", required = true)
    protected ContainerInfoBase containerInformation;
    // This element is optional, and null leaves CHEID out of the message.
    @XmlElement(name = "CHEID")
    protected String cheid;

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
