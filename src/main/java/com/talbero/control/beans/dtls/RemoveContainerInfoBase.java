/*
 * Abstract XML type with no fields of its own; a field typed with it can hold any of the four
 * remove-container info subtypes.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Common base of the single, twin, tandem and quad remove-container infos.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveContainerInfoBase", namespace = "kalmar.com/common/types")
@XmlSeeAlso({
    // Listing the subclasses makes a JAXB context built from this base bind them too.
    RemoveSingleContainerInfo.class,
    RemoveTwinCompositionInfo.class,
    RemoveTandemCompositionInfo.class,
    RemoveQuadCompositionInfo.class
})
public abstract class RemoveContainerInfoBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;

}
