package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CompositionMembers complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompositionMembers", namespace = "kalmar.com/TOS/common/types", propOrder = {
    "relativePosition"
})
public class CompositionMembers
    extends SingleTarget
    implements Serializable
{

    // This type adds one element, which comes after those inherited from SingleTarget; JAXB writes
    // the inherited ones first.
    private final static long serialVersionUID = 1L;
    // required = true is not checked here, so the field stays null until it is set or
    // unmarshalled. @XmlSchemaType affects only a derived schema.
    @XmlElement(name = "RelativePosition", required = true)
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum relativePosition;

    /**
     * Gets the value of the relativePosition property.
     * 
     * @return
     *     possible object is
     *     {@link CardinalDirectionEnum }
     *     
     */
    public CardinalDirectionEnum getRelativePosition() {
        return relativePosition;
    }

    /**
     * Sets the value of the relativePosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardinalDirectionEnum }
     *     
     */
    public void setRelativePosition(CardinalDirectionEnum value) {
        this.relativePosition = value;
    }

}
