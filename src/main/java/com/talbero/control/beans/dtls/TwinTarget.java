package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TwinTarget complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TwinTarget">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/common/types}TargetBase">
 *       &lt;sequence>
 *         &lt;element name="Target" type="{kalmar.com/TOS/common/types}SingleTarget" maxOccurs="2"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TwinTarget", namespace = "kalmar.com/TOS/common/types", propOrder = {
    "target"
})
public class TwinTarget
    extends TargetBase implements Serializable {

    private final static long serialVersionUID = 1L;
    // The schema allows at most two SingleTarget entries (maxOccurs 2), but the list accepts any
    // number. A third entry is still marshalled and then fails schema validation.
    @XmlElement(name = "Target", required = true)
    protected List<SingleTarget> target;

    /**
     * Gets the value of the target property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is do not a <CODE>set</CODE> method for the target property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTarget().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SingleTarget }
     * 
     * 
     */
    public List<SingleTarget> getTarget() {
        // Created on first access. Entries keep insertion order, and that order is the order they
        // are written.
        if (target == null) {
            target = new ArrayList<SingleTarget>();
        }
        return this.target;
    }

}
