package com.talbero.framework.util;

import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the host platform's unchecked exception that carries a message collector. */
public class MessageCollectorWrapperException extends RuntimeException {
    private final MessageCollector _messages;

    /** Wraps the given collector. */
    public MessageCollectorWrapperException(final MessageCollector inMessages) {
        super(inMessages == null ? null : inMessages.toCompactString());
        _messages = inMessages;
    }

    /** @return the wrapped collector */
    public MessageCollector getMessages() {
        return _messages;
    }
}
