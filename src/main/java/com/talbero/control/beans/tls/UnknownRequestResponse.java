/*
 * Adds nothing to Response. It is a root element in the messages namespace with an anonymous type,
 * so it is marshalled as a document of its own holding only what Response holds.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of the TLS to a request it does not know; it carries only the ID of the request
 * answered and the time of the answer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UnknownRequestResponse", namespace = "kalmar.com/SN4/messages")
public class UnknownRequestResponse extends Response implements Serializable {

    private static final long serialVersionUID = 1L;

}
