/*
 * Identifies a container by its name, held as an XML attribute. It is the name-based subtype of
 * ContainerIdentificationBase and is used directly where a message needs the name, such as
 * Container and ContainerUpdateInfo.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies a container by its name (the serial number); this is how the TLS refers to a
 * container.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerName", namespace = "kalmar.com/SN4/types")
public class ContainerName extends ContainerIdentificationBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Written as a Name attribute on whichever element holds this object. required=true constrains
     * only the schema, so setName(null) simply leaves the attribute out.
     */
    @XmlAttribute(name = "Name", required = true)
    protected String name;

    /**
     * Gets the container name.
     *
     * @return the container name, or null when not set
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the container name.
     *
     * @param inValue the container name
     */
    public void setName(final String inValue) {
        name = inValue;
    }

}
