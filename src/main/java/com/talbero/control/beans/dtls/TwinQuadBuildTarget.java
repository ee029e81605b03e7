package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TwinQuadBuildTarget complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TwinQuadBuildTarget">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/common/types}TargetBase">
 *       &lt;sequence>
 *         &lt;element name="Target" type="{kalmar.com/TOS/common/types}TwinTarget"/>
 *         &lt;element name="CompositionMembers" type="{kalmar.com/TOS/common/types}CompositionMembers" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TwinQuadBuildTarget", namespace = "kalmar.com/TOS/common/types", propOrder = {
    "target",
    "compositionMembers"
})
public class TwinQuadBuildTarget
    extends TargetBase implements Serializable {

    private final static long serialVersionUID = 1L;
    // Target is a TwinTarget, which itself holds up to two SingleTarget entries. No namespace is
    // set on this element, so it takes the package default.
    @XmlElement(name = "Target", required = true)
    protected TwinTarget target;
    // The schema requires at least one CompositionMembers, with no upper bound. The list here
    // starts null and is created empty on first read.
    @XmlElement(name = "CompositionMembers", required = true)
    protected List<CompositionMembers> compositionMembers;

    /**
     * Gets the value of the target property.
     * 
     * @return
     *     possible object is
     *     {@link TwinTarget }
     *     
     */
    public TwinTarget getTarget() {
        return target;
    }

    /**
     * Sets the value of the target property.
     * 
     * @param value
     *     allowed object is
     *     {@link TwinTarget }
     *     
     */
    public void setTarget(TwinTarget value) {
        this.target = value;
    }

    /**
     * Gets the value of the compositionMembers property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is do not a <CODE>set</CODE> method for the compositionMembers property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCompositionMembers().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompositionMembers }
     * 
     * 
     */
    public List<CompositionMembers> getCompositionMembers() {
        // The list is lazily created and returned live; nothing here checks that the list is
        // non-empty before marshalling.
        if (compositionMembers == null) {
            compositionMembers = new ArrayList<CompositionMembers>();
        }
        return this.compositionMembers;
    }

}
