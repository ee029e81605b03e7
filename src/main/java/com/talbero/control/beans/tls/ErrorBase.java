/*
 * Abstract JAXB base with no fields, which lets InvalidRequestResponse hold any kind of error in a
 * single field.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the error details carried by an InvalidRequestResponse.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorBase", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    // Registers the three concrete error kinds so JAXB can write and read the chosen subclass
    // through xsi:type.
    ErrorGeneric.class,
    ErrorJob.class,
    ErrorContainer.class
})
public abstract class ErrorBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
