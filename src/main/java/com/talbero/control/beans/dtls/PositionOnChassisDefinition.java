/*
 * Binds one position on a chassis: two optional child elements in the extension namespace for the
 * container and its door orientation, plus the required ID and Length attributes. Each value is
 * set and read through plain accessors that do no checks, so the required values must be set
 * before marshalling.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A container position on a chassis, with its container, door orientation, ID and length.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionOnChassisDefinition", namespace = "kalmar.com/TOS/extension", propOrder = {
    "container",
    "doorOrientation"
})
public class PositionOnChassisDefinition
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "Container", namespace = "kalmar.com/TOS/extension")
    protected Container container;
    // The enum is written in its string form, and null omits the element.
    @XmlElement(name = "DoorOrientation", namespace = "kalmar.com/TOS/extension")
    @XmlSchemaType(name = "string")
    protected CardinalDirectionEnum doorOrientation;
    // ID and Length are attributes, so they sit on the element itself and stay out of propOrder,
    // which lists only the two child elements.
    @XmlAttribute(name = "ID", required = true)
    protected String id;
    @XmlAttribute(name = "Length", required = true)
    protected StackLengthEnum length;

    
    public Container getContainer() {
        return container;
    }

    
    public void setContainer(Container value) {
        this.container = value;
    }

    
    public CardinalDirectionEnum getDoorOrientation() {
        return doorOrientation;
    }

    
    public void setDoorOrientation(CardinalDirectionEnum value) {
        this.doorOrientation = value;
    }

    
    public String getID() {
        return id;
    }

    
    public void setID(String value) {
        this.id = value;
    }

    
    public StackLengthEnum getLength() {
        return length;
    }

    
    public void setLength(StackLengthEnum value) {
        this.length = value;
    }

}
