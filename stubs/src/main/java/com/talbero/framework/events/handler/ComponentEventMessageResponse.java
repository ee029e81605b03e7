package com.talbero.framework.events.handler;

import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the host platform's answer to a cluster-wide component event: only what this module calls. */
public class ComponentEventMessageResponse {

    private MessageCollector _messageCollector;

    /** @return the messages gathered while the event was handled */
    public MessageCollector getMessageCollector() {
        return _messageCollector;
    }
}
