/*
 * Groups single remove-container infos into one composition, writing each one as a repeated
 * RemoveContainerInfo element.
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
 * Quad composition given as a list of single remove-container infos.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveQuadCompositionInfo", namespace = "kalmar.com/common/types", propOrder = {
    "removeContainerInfo"
})
public class RemoveQuadCompositionInfo
    extends RemoveContainerInfoBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "RemoveContainerInfo", required = true)
    protected List<RemoveSingleContainerInfo> removeContainerInfo;

    
    // Lazily creates the list and returns the live field, so callers add to it directly; on
    // unmarshal, field access lets JAXB fill the field without this getter.
    public List<RemoveSingleContainerInfo> getRemoveContainerInfo() {
        if (removeContainerInfo == null) {
            removeContainerInfo = new ArrayList<RemoveSingleContainerInfo>();
        }
        return this.removeContainerInfo;
    }

}
