/*
 * Abstract JAXB base type with no fields. A list or field of this type can hold single, twin,
 * tandem or quad container information, and a container event carries a list of them.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerInfoBase", namespace = "kalmar.com/common/types")
@XmlSeeAlso({
    QuadComposition.class,
    TandemComposition.class,
    TwinCompositionInfo.class,
    SingleContainerInfo.class
})
public abstract class ContainerInfoBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;

}
