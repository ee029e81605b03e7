package com.talbero.framework.util.internationalization;

/** Stand-in for the host platform's user message: only what this module calls. */
public interface UserMessage {
    /** @return the message key */
    PropertyKey getMessageKey();

    /** @return the message parameters */
    Object[] getParms();
}
