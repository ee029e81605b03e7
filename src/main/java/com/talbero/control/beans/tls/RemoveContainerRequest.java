/*
 * Builds the XML message that asks for a container or composition to be removed, with the root
 * element in the messages namespace and the unqualified children ContainerInformation then
 * GeneratedFromGUI. RequestID and Timestamp come from the Request base as attributes on the root.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request that tells the TLS a container is gone from where it stood. Sent with
 * GeneratedFromGUI false when the module creates it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerInformation",
    "generatedFromGUI"
})
@XmlRootElement(name = "RemoveContainerRequest", namespace = "kalmar.com/SN4/messages")
public class RemoveContainerRequest extends Request implements Serializable {

    private static final long serialVersionUID = 1L;

    // Declared as the abstract base, so the concrete form must be a class listed in
    // RemoveContainerInformationBase's XmlSeeAlso to be marshalled; a null leaves the element out.
    @XmlElement(name = "ContainerInformation", namespace = "", required = true)
    protected RemoveContainerInformationBase containerInformation;
    // A primitive, so it defaults to false and is always written; an absent element on reading
    // leaves false.
    @XmlElement(name = "GeneratedFromGUI", namespace = "", required = true)
    protected boolean generatedFromGUI;

    /**
     * Gets the container information (a single container or a composition).
     *
     * @return the container information (a single container or a composition), or null when not set
     */
    public RemoveContainerInformationBase getContainerInformation() {
        return containerInformation;
    }

    /**
     * Sets the container information (a single container or a composition).
     *
     * @param inValue the container information (a single container or a composition)
     */
    public void setContainerInformation(final RemoveContainerInformationBase inValue) {
        containerInformation = inValue;
    }

    /**
     * Sets the flag telling whether the request was made from a user interface.
     *
     * @param inValue the flag telling whether the request was made from a user interface
     */
    public void setGeneratedFromGUI(final boolean inValue) {
        generatedFromGUI = inValue;
    }

}
