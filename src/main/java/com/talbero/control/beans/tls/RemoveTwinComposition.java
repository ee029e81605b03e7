/*
 * Identifies a twin composition to remove by its first container alone, using the same
 * single-field shape as the tandem and quad forms.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A twin composition to remove, known by its first container.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveTwinComposition", namespace = "kalmar.com/SN4/types", propOrder = {
    "container1ID"
})
public class RemoveTwinComposition extends RemoveContainerInformationBase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Declared as the base identification type; JAXB marks the concrete subclass with xsi:type,
    // and a null leaves the element out.
    @XmlElement(name = "Container1ID", required = true)
    protected ContainerIdentificationBase container1ID;

    /**
     * Gets the identification of the first container.
     *
     * @return the identification of the first container, or null when not set
     */
    public ContainerIdentificationBase getContainer1ID() {
        return container1ID;
    }

}
