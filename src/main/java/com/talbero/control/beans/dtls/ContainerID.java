package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Concrete ContainerIDBase that carries the identifier in the required ISOID attribute. The setter
 * does not enforce required, and a null value simply omits the attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerID", namespace = "kalmar.com/common/types")
public class ContainerID
    extends ContainerIDBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "ISOID", required = true)
    protected String isoid;

    /**
     * Gets the value of the isoid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getISOID() {
        return isoid;
    }

    /**
     * Sets the value of the isoid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setISOID(String value) {
        this.isoid = value;
    }

}
