package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TandemComposition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TandemComposition">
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
@XmlType(name = "TandemComposition", namespace = "kalmar.com/common/types", propOrder = {
    "containerInfo"
})
public class TandemComposition
    extends ContainerInfoBase implements Serializable {

    // Fixed at 1. Java serialization rejects stored instances once this value changes, so keep it
    // when only adding fields.
    private final static long serialVersionUID = 1L;
    // The schema requires at least one ContainerInfo, but nothing here enforces it. An empty list
    // is written with no ContainerInfo element at all.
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
        // The list is created on first access so callers can add through the getter. With FIELD
        // access JAXB reads and fills the field directly, not through this method.
        if (containerInfo == null) {
            containerInfo = new ArrayList<SingleContainerInfo>();
        }
        return this.containerInfo;
    }

}
