/*
 * JAXB root bean for a rejected request: one root element in the messages namespace holding one
 * unqualified Error child. The child's declared type is the abstract ErrorBase, so the concrete
 * error kind is chosen at runtime and written with xsi:type.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Answer of the TLS to a request it could not accept, with the error details.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "error"
})
@XmlRootElement(name = "InvalidRequestResponse", namespace = "kalmar.com/SN4/messages")
public class InvalidRequestResponse extends Response implements Serializable {

    private static final long serialVersionUID = 1L;

    // A response carries exactly one error, and a second setError call replaces the first.
    @XmlElement(name = "Error", namespace = "", required = true)
    protected ErrorBase error;

    /**
     * Gets the error details.
     *
     * @return the error details, or null when not set
     */
    public ErrorBase getError() {
        return error;
    }

    /**
     * Sets the error details.
     *
     * @param inValue the error details
     */
    public void setError(final ErrorBase inValue) {
        error = inValue;
    }

}
