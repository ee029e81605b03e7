/*
 * Common abstract type for every stack value, so fields typed StackBase can hold any of the listed
 * stack kinds. It has no state of its own.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the stacks in the areas of the TLS: a stack at a fixed place, a stack at a variable
 * offset in a lane, or a whole lane.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StackBase", namespace = "kalmar.com/SN4/types")
@XmlSeeAlso({
    // Lists the subclasses so that a JAXB context built from StackBase knows them. Without this, a
    // subclass not otherwise reachable could not be marshalled or unmarshalled as a StackBase.
    FixedStack.class,
    DynamicStack.class,
    FixedLane.class
})
public abstract class StackBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
