package com.talbero.argo.webservice.types.v1_0;

/** Stand-in for the host platform's web service message collector type: only what this module calls. */
public class MessageCollectorType {

    private MessageType[] _messages;

    /** @return the messages */
    public MessageType[] getMessages() {
        return _messages;
    }

    /** @param inMessages the messages */
    public void setMessages(final MessageType[] inMessages) {
        _messages = inMessages;
    }
}
