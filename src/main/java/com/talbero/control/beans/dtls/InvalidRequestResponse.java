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
 *         &lt;element name="Error" type="{kalmar.com/common/types}ErrorBase"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "error"
})
@XmlRootElement(name = "InvalidRequestResponse", namespace = "kalmar.com/common/messages")
public class InvalidRequestResponse
    extends Response
    implements Serializable {

    // This anonymous type is bound as the InvalidRequestResponse root element, so it can be
    // marshalled on its own without a JAXBElement wrapper.
    private final static long serialVersionUID = 1L;
    // The field is declared as ErrorBase so that an ErrorGeneric or ErrorJob can be carried. The
    // concrete subclass is marked with xsi:type in the XML.
    @XmlElement(name = "Error", required = true)
    protected ErrorBase error;

    /**
     * Gets the value of the error property.
     *
     * @return
     *     possible object is
     *     {@link ErrorBase }
     *
     */
    public ErrorBase getError() {
        return error;
    }

    /**
     * Sets the value of the error property.
     *
     * @param value
     *     allowed object is
     *     {@link ErrorBase }
     *
     */
    public void setError(ErrorBase value) {
        this.error = value;
    }

}
