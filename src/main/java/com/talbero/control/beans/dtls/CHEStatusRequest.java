package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root request carrying only the CHEID. Inherited Request fields come first on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cheid"
})
@XmlRootElement(name = "CHEStatusRequest", namespace = "kalmar.com/TOS/messages")
public class CHEStatusRequest extends Request implements Serializable {

    private final static long serialVersionUID = 1L;
    // Required in the schema only. Without schema validation, JAXB accepts a missing CHEID on
    // unmarshal and a null one on marshal.
    @XmlElement(name = "CHEID", required = true)
    protected String cheid;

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
