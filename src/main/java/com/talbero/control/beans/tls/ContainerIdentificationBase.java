/*
 * Gives JAXB one abstract type for the ways a container can be identified. Fields declared with
 * this type accept any listed subclass, and JAXB tells them apart on the wire with xsi:type.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the ways to identify a container: by ID, by name, or both.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerIdentificationBase", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    // A new identification subclass must be added to this list, or JAXB will not know it when
    // binding a field of the base type.
    ContainerID.class,
    ContainerName.class,
    ReportingContainerIdentification.class
})
public abstract class ContainerIdentificationBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
