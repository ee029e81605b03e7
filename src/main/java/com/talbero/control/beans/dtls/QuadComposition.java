/*
 * Groups single container infos into one composition within the ContainerInfoBase hierarchy,
 * writing each one as a repeated ContainerInfo element.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Quad composition given as a list of single container infos.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QuadComposition", namespace = "kalmar.com/common/types", propOrder = {
    "containerInfo"
})
public class QuadComposition
    extends ContainerInfoBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "ContainerInfo", required = true)
    protected List<SingleContainerInfo> containerInfo;

    
    // Creates the list on the first call and returns the live field, so callers add entries to it
    // in place of a setter; an empty list writes no ContainerInfo elements.
    public List<SingleContainerInfo> getContainerInfo() {
        if (containerInfo == null) {
            containerInfo = new ArrayList<SingleContainerInfo>();
        }
        return this.containerInfo;
    }

}
