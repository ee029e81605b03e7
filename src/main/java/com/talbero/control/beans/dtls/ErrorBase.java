package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base class to identify detailed error type information
 * 
 * <p>Java class for ErrorBase complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorBase", namespace = "kalmar.com/common/types")
@XmlSeeAlso({
    // Each concrete error type is listed so that a field typed ErrorBase can unmarshal into it.
    // The base itself carries no fields.
    ErrorGeneric.class,
    ErrorContainer.class,
    ErrorJob.class,
    ErrorContainerMove.class
})
public abstract class ErrorBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;

}
