package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DriveTimeQuery complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DriveTimeQuery", namespace = "kalmar.com/TOS/job/types", propOrder = {
    "target"
})
public class DriveTimeQuery
    extends DriveTimeQueryBase
    implements Serializable
{

    // Target is declared as StackBase, so any StackBase subclass, such as DynamicStack, can be set
    // here.
    private final static long serialVersionUID = 1L;
    // Required by the schema; the setter still accepts null.
    @XmlElement(name = "Target", required = true)
    protected StackBase target;

    /**
     * Gets the value of the target property.
     * 
     * @return
     *     possible object is
     *     {@link StackBase }
     *     
     */
    public StackBase getTarget() {
        return target;
    }

    /**
     * Sets the value of the target property.
     * 
     * @param value
     *     allowed object is
     *     {@link StackBase }
     *     
     */
    public void setTarget(StackBase value) {
        this.target = value;
    }

}
