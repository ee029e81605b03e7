/*
 * Describes a container's place in a slot, for JAXB binding: the stack it stands in, its tier in
 * that stack and the direction its door faces. JAXB binds the fields directly and writes them in
 * propOrder order, and nothing checks a value.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Position of a container in a slot: the stack, the tier in the stack and the direction its
 * door faces.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SlotPosition", namespace = "kalmar.com/SN4/types", propOrder = {
    "stack",
    "tier",
    "doorOrientation"
})
public class SlotPosition extends PositionBase implements Serializable {

    // Stream identifier for Java serialization. Change it when the fields change incompatibly.
    private static final long serialVersionUID = 1L;

    // Declared as the abstract StackBase, so the concrete stack subclass held here decides the
    // stack type written to XML.
    @XmlElement(name = "Stack", required = true)
    protected StackBase stack;
    // Kept as text exactly as given. It is never parsed or compared as a number here.
    @XmlElement(name = "Tier", required = true)
    protected String tier;
    // Required in the mapped schema, unlike the optional door directions on the load targets.
    @XmlElement(name = "DoorOrientation", required = true)
    protected CardinalDirectionEnum doorOrientation;

    /**
     * Gets the stack.
     *
     * @return the stack, or null when not set
     */
    public StackBase getStack() {
        return stack;
    }

    /**
     * Sets the stack.
     *
     * @param inValue the stack
     */
    public void setStack(final StackBase inValue) {
        stack = inValue;
    }

    /**
     * Gets the tier in the stack.
     *
     * @return the tier in the stack, or null when not set
     */
    public String getTier() {
        return tier;
    }

    /**
     * Sets the tier in the stack.
     *
     * @param inValue the tier in the stack
     */
    public void setTier(final String inValue) {
        tier = inValue;
    }

    /**
     * Gets the direction the door of the container faces.
     *
     * @return the direction the door faces, or null when not set
     */
    public CardinalDirectionEnum getDoorOrientation() {
        return doorOrientation;
    }

    /**
     * Sets the direction the door of the container faces.
     *
     * @param inValue the direction the door faces
     */
    public void setDoorOrientation(final CardinalDirectionEnum inValue) {
        doorOrientation = inValue;
    }

}
