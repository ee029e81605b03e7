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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerGUID",
    "updatedInformation",
    "cheid"
})
@XmlRootElement(name = "ContainerUpdateRequest", namespace = "kalmar.com/common/messages")
public class ContainerUpdateRequest
    extends Request
    implements Serializable
{

    // This is a root element, so it can be marshalled on its own. It extends Request, whose
    // properties JAXB writes before the three listed here.
    private final static long serialVersionUID = 1L;
    // ContainerGUID and UpdatedInformation are required by the schema, but the setters still
    // accept null and nothing here checks it.
    @XmlElement(name = "ContainerGUID", required = true)
    protected ContainerGUID containerGUID;
    @XmlElement(name = "UpdatedInformation", required = true)
    protected ContainerUpdateInformation updatedInformation;
    // CHEID is optional; null leaves the element out.
    @XmlElement(name = "CHEID")
    protected String cheid;

    /**
     * Gets the value of the containerGUID property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerGUID }
     *     
     */
    public ContainerGUID getContainerGUID() {
        return containerGUID;
    }

    /**
     * Sets the value of the containerGUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerGUID }
     *     
     */
    public void setContainerGUID(ContainerGUID value) {
        this.containerGUID = value;
    }

    /**
     * Gets the value of the updatedInformation property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerUpdateInformation }
     *     
     */
    public ContainerUpdateInformation getUpdatedInformation() {
        return updatedInformation;
    }

    /**
     * Sets the value of the updatedInformation property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContainerUpdateInformation }
     *     
     */
    public void setUpdatedInformation(ContainerUpdateInformation value) {
        this.updatedInformation = value;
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
