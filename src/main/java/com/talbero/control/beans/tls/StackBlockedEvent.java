/*
 * Root message telling that a stack was blocked or released, with an optional reason. Its type is
 * anonymous, so it is bound only through the StackBlockedEvent root element in the messages
 * namespace. JAXB binds the fields directly and writes Stack, Blocked and Reason in that order.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Event of the TLS telling that a stack was blocked or released, with the reason of the block
 * when one is given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "stack",
    "blocked",
    "reason"
})
@XmlRootElement(name = "StackBlockedEvent", namespace = "kalmar.com/SN4/messages")
public class StackBlockedEvent extends Event implements Serializable {

    // Stream identifier for Java serialization. Change it when the fields change incompatibly.
    private static final long serialVersionUID = 1L;

    // namespace = "" makes this child element unqualified, even though the root element is
    // qualified.
    @XmlElement(name = "Stack", namespace = "", required = true)
    protected StackBase stack;
    // A primitive boolean cannot be null, so Blocked is always written, and a new event reads as
    // released (false) until it is set.
    @XmlElement(name = "Blocked", namespace = "", required = true)
    protected boolean blocked;
    // Optional. When it is null, no Reason element is written.
    @XmlElement(name = "Reason", namespace = "")
    protected StackBlockReasonEnum reason;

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
     * Tells whether the stack is blocked; false means it was released.
     *
     * @return true when the stack is blocked
     */
    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Sets whether the stack is blocked.
     *
     * @param inValue true when the stack is blocked, false when released
     */
    public void setBlocked(final boolean inValue) {
        blocked = inValue;
    }

    /**
     * Gets the reason of the block.
     *
     * @return the reason, or null when none is given
     */
    public StackBlockReasonEnum getReason() {
        return reason;
    }

    /**
     * Sets the reason of the block.
     *
     * @param inValue the reason, null to leave it out
     */
    public void setReason(final StackBlockReasonEnum inValue) {
        reason = inValue;
    }

}
