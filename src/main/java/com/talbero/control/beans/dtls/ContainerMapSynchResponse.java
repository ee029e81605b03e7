package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root response. ContainerInfo is optional, so an empty list marshals to no ContainerInfo elements
 * at all.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "containerInfo"
})
@XmlRootElement(name = "ContainerMapSynchResponse", namespace = "kalmar.com/TOS/messages")
public class ContainerMapSynchResponse
    extends Response
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Entries are typed SingleContainerInfo, unlike ContainerEvent, which accepts any
    // ContainerInfoBase subclass.
    @XmlElement(name = "ContainerInfo")
    protected List<SingleContainerInfo> containerInfo;

    /**
     * Gets the value of the containerInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the containerInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContainerInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SingleContainerInfo }
     * 
     * 
     */
    public List<SingleContainerInfo> getContainerInfo() {
        // This is null after unmarshalling a response with no entries. Replacing it lazily lets
        // callers iterate without a null check.
        if (containerInfo == null) {
            containerInfo = new ArrayList<SingleContainerInfo>();
        }
        return this.containerInfo;
    }

}
