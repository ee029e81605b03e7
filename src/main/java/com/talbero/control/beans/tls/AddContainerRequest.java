/*
 * Root XML message that adds a container, carrying the container description with its location and
 * a flag telling whether a user interface produced it. It extends Request and implements
 * Serializable. JAXB writes the two children in propOrder sequence without a namespace, while the
 * root element has its own namespace. Callers fill it through the two setters before marshalling.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request that tells the TLS about a container it does not know yet: the container and where it
 * stands. Sent with GeneratedFromGUI false when the module creates it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerInformation",
    "generatedFromGUI"
})
@XmlRootElement(name = "AddContainerRequest", namespace = "kalmar.com/SN4/messages")
public class AddContainerRequest extends Request implements Serializable {

    private static final long serialVersionUID = 1L;

    // The empty namespace leaves the child element unqualified even though the root element is
    // namespaced.
    @XmlElement(name = "ContainerInformation", namespace = "", required = true)
    protected ContainerInformationBase containerInformation;
    // Primitive boolean, so it is always written and reads false unless setGeneratedFromGUI is
    // called.
    @XmlElement(name = "GeneratedFromGUI", namespace = "", required = true)
    protected boolean generatedFromGUI;

    /**
     * Gets the container information (a single container or a composition, with location).
     *
     * @return the container information (a single container or a composition, with location), or
     *   null when not set
     */
    public ContainerInformationBase getContainerInformation() {
        return containerInformation;
    }

    /**
     * Sets the container information (a single container or a composition, with location).
     *
     * @param inValue the container information (a single container or a composition, with location)
     */
    public void setContainerInformation(final ContainerInformationBase inValue) {
        // Stores the reference as given, so null leaves the required element unset.
        containerInformation = inValue;
    }

    /**
     * Sets the flag telling whether the request was made from a user interface.
     *
     * @param inValue the flag telling whether the request was made from a user interface
     */
    public void setGeneratedFromGUI(final boolean inValue) {
        // Only JAXB reads this field back through direct field access, since the class offers no
        // getter for it.
        generatedFromGUI = inValue;
    }

}
