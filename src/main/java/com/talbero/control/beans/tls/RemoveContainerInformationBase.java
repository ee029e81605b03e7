/*
 * Serves as the abstract, field-less root type of the container data in a remove request;
 * XmlSeeAlso registers its four concrete forms with JAXB so that a field typed as this class
 * carries the actual form through xsi:type.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the container information in a RemoveContainerRequest: a single container or a twin,
 * tandem or quad composition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveContainerInformationBase", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    RemoveSingleContainer.class,
    RemoveTwinComposition.class,
    RemoveTandemComposition.class,
    RemoveQuadComposition.class
})
public abstract class RemoveContainerInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
