/*
 * Root event message naming a container move by its string ID and the container that blocks it.
 * The blocking container is typed by its base class, so any bound ContainerIDBase subtype can
 * appear there.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Reports that the target container move is blocked by another container.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "targetContainerMoveID",
    "blockingContainerID"
})
@XmlRootElement(name = "RehandleRequiredEvent", namespace = "kalmar.com/TOS/messages")
public class RehandleRequiredEvent
    extends Event
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "TargetContainerMoveID", required = true)
    protected String targetContainerMoveID;
    // Both elements are marked required, but the setters do not reject null, and a null value is
    // left out of the XML.
    @XmlElement(name = "BlockingContainerID", required = true)
    protected ContainerIDBase blockingContainerID;

    
    public String getTargetContainerMoveID() {
        return targetContainerMoveID;
    }

    
    public void setTargetContainerMoveID(String value) {
        this.targetContainerMoveID = value;
    }

    
    public ContainerIDBase getBlockingContainerID() {
        return blockingContainerID;
    }

    
    public void setBlockingContainerID(ContainerIDBase value) {
        this.blockingContainerID = value;
    }

}
