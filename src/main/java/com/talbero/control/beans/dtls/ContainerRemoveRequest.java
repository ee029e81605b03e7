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
 *         &lt;element name="ContainerInfo" type="{kalmar.com/common/remove}RemoveContainerInfoBase"/>
 *         &lt;element name="CHEID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"containerInfo", "cheid"})
@XmlRootElement(name = "ContainerRemoveRequest", namespace = "kalmar.com/common/messages")
public class ContainerRemoveRequest extends Request implements Serializable {

    // This root element is in kalmar.com/common/messages, not kalmar.com/TOS/messages like
    // ContainerMoveStatusRequest. An incoming document must use this namespace to unmarshal into
    // this class. Changing serialVersionUID breaks reading earlier serialized instances.
    private final static long serialVersionUID = 1L;
    // The schema requires this value, but the setter accepts null and nothing here checks it.
    @XmlElement(name = "ContainerInfo", required = true)
    protected RemoveContainerInfoBase containerInfo;
    // This element is optional; when it is null, CHEID is left out on marshal.
    @XmlElement(name = "CHEID")
    protected String cheid;

    /**
     * Gets the value of the containerInfo property.
     * 
     * @return
     *     possible object is
     *     {@link RemoveContainerInfoBase }
     *     
     */
    public RemoveContainerInfoBase getContainerInfo() {
        return containerInfo;
    }

    /**
     * Sets the value of the containerInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoveContainerInfoBase }
     *     
     */
    public void setContainerInfo(RemoveContainerInfoBase value) {
        this.containerInfo = value;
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
