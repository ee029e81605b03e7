/*
 * Identifies a container by a reference ID that JAXB writes as an attribute, not as element text.
 * The enclosing field picks the element name.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies a container by its reference ID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerID", namespace = "kalmar.com/SN4/types")
public class ContainerID extends ContainerIdentificationBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Being an attribute, the value appears inside the owning element, for example an ID element
     * with an ID attribute when held by Container.
     */
    @XmlAttribute(name = "ID", required = true)
    protected String id;

    /**
     * Gets the reference ID.
     *
     * @return the reference ID, or null when not set
     */
    public String getID() {
        return id;
    }

    /**
     * Sets the reference ID.
     *
     * @param inValue the reference ID
     */
    public void setID(final String inValue) {
        id = inValue;
    }

}
