/*
 * Abstract JAXB base type with no fields of its own. A field declared with this type, such as the
 * container ID in a location request, holds either a GUID or an ISO identifier.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerIDBase", namespace = "kalmar.com/common/types")
@XmlSeeAlso({
    ContainerGUID.class,
    ContainerID.class
})
public abstract class ContainerIDBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;

}
