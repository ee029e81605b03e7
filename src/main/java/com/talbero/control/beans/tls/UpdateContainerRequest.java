/*
 * Builds a container update message as a root element with an anonymous type in the messages
 * namespace, and binds its three fields directly. Child elements carry an empty namespace, so they
 * are written unqualified even though the package defaults to qualified elements. The container ID
 * and the flag can only be set from Java, while the update info can also be read back.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to the TLS to change the properties of a container it knows: the identification
 * of the container, its new properties and whether the change was made in a GUI.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerID",
    "updateInfo",
    "generatedFromGUI"
})
@XmlRootElement(name = "UpdateContainerRequest", namespace = "kalmar.com/SN4/messages")
public class UpdateContainerRequest extends Request implements Serializable {

    // Kept at 1 so Java serialization goes on accepting instances written before a compatible
    // change to the fields.
    private static final long serialVersionUID = 1L;

    // The empty namespace overrides the qualified package default, so this element is written
    // unqualified, unlike the elements inside the types.
    @XmlElement(name = "ContainerID", namespace = "", required = true)
    protected ContainerIdentificationBase containerID;
    @XmlElement(name = "UpdateInfo", namespace = "", required = true)
    protected ContainerUpdateInfo updateInfo;
    // A primitive boolean can never be null, so this element is always written, as false unless
    // set.
    @XmlElement(name = "GeneratedFromGUI", namespace = "", required = true)
    protected boolean generatedFromGUI;

    /**
     * Sets the identification of the container to change.
     *
     * @param inValue the identification of the container
     */
    public void setContainerID(final ContainerIdentificationBase inValue) {
        containerID = inValue;
    }

    /**
     * Gets the new properties of the container.
     *
     * @return the new properties, or null when not set
     */
    public ContainerUpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /**
     * Sets the new properties of the container.
     *
     * @param inValue the new properties
     */
    public void setUpdateInfo(final ContainerUpdateInfo inValue) {
        updateInfo = inValue;
    }

    /**
     * Sets the flag telling whether the change was made in a GUI.
     *
     * @param inValue the flag telling whether the change was made in a GUI
     */
    public void setGeneratedFromGUI(final boolean inValue) {
        generatedFromGUI = inValue;
    }

}
