/*
 * Holds the changed properties of a known container for an update request. JAXB writes the name,
 * then the ISO code, then the door orientation, and leaves out any optional member that is null.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * New properties of a known container, sent in an UpdateContainerRequest: its name,
 * ISO code and door orientation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerUpdateInfo", namespace = "kalmar.com/SN4/types", propOrder = {
    "name",
    "isoCode",
    "doorOrientation"
})
public class ContainerUpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    // The name is the only member the schema requires. It is a ContainerName, so it is written as
    // an element carrying a Name attribute.
    @XmlElement(name = "Name", required = true)
    protected ContainerName name;
    @XmlElement(name = "ISOCode")
    protected String isoCode;
    // A null orientation is not written. Non-null values are marshalled through
    // CardinalDirectionEnum's own XML mapping.
    @XmlElement(name = "DoorOrientation")
    protected CardinalDirectionEnum doorOrientation;

    /**
     * Gets the name of the container.
     *
     * @return the name of the container, or null when not set
     */
    public ContainerName getName() {
        return name;
    }

    /**
     * Sets the name of the container.
     *
     * @param inValue the name of the container
     */
    public void setName(final ContainerName inValue) {
        name = inValue;
    }

    /**
     * Sets the ISO code, null to leave it out.
     *
     * @param inValue the ISO code, null to leave it out
     */
    public void setISOCode(final String inValue) {
        isoCode = inValue;
    }

    /**
     * Sets the door orientation, null to leave it out.
     *
     * @param inValue the door orientation, null to leave it out
     */
    public void setDoorOrientation(final CardinalDirectionEnum inValue) {
        doorOrientation = inValue;
    }

}
