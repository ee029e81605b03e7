/*
 * Gives JAXB one abstract type for the container information in container messages. Fields of this
 * type can hold any listed subclass, which JAXB marks with xsi:type.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the container information in container messages: a single container or a twin,
 * tandem or quad composition, each with its location.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerInformationBase", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    // JAXB only binds the subclasses named here. A new composition class has to be listed before
    // it can appear in a ContainerEvent.
    SingleContainer.class,
    TwinComposition.class,
    TandemComposition.class,
    QuadComposition.class
})
public abstract class ContainerInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
