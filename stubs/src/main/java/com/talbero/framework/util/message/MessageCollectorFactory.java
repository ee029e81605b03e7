package com.talbero.framework.util.message;

/** Stand-in for the host platform's message collector factory: only what this module calls. */
public final class MessageCollectorFactory {
    private MessageCollectorFactory() {
    }

    /** @return a new, empty collector */
    public static MessageCollector createMessageCollector() {
        return new MessageCollectorImpl();
    }
}
