package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TwinCompositionInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TwinCompositionInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}ContainerInfoBase">
 *       &lt;sequence>
 *         &lt;element name="ContainerInfo" type="{kalmar.com/common/types}SingleContainerInfo" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TwinCompositionInfo", namespace = "kalmar.com/common/types", propOrder = {
    "containerInfo"
})
public class TwinCompositionInfo
    extends ContainerInfoBase implements Serializable {

    private final static long serialVersionUID = 1L;
    // Same shape as TandemComposition. The schema demands at least one ContainerInfo, but an empty
    // list is accepted here and written with no elements.
    @XmlElement(name = "ContainerInfo", required = true)
    protected List<SingleContainerInfo> containerInfo;

    /**
     * Gets the value of the containerInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is do not a <CODE>set</CODE> method for the containerInfo property.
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
        // Null until first access; JAXB fills the field directly during unmarshalling because
        // access type is FIELD.
        if (containerInfo == null) {
            containerInfo = new ArrayList<SingleContainerInfo>();
        }
        return this.containerInfo;
    }

}
