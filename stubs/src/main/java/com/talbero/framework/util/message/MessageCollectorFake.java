package com.talbero.framework.util.message;

/** Stand-in for the host platform's test message collector: an in-memory collector. */
public class MessageCollectorFake extends MessageCollectorImpl {
    /** Creates an empty collector. */
    public MessageCollectorFake() {
    }
}
