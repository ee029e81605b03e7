package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Concrete ContainerIDBase that carries the identifier as a required GUID attribute. The setter
 * does not enforce required, and a null value omits the attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerGUID", namespace = "kalmar.com/common/types")
public class ContainerGUID
    extends ContainerIDBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "GUID", required = true)
    protected String guid;

    /**
     * Gets the value of the guid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGUID() {
        return guid;
    }

    /**
     * Sets the value of the guid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGUID(String value) {
        this.guid = value;
    }

}
