package com.talbero.extension.handler;

import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

/** Stand-in for the host platform's base of extension responses: only what this module calls and extends. */
public abstract class AbstractExtensionResponse implements IExtensionResponse {

    private ExtensionResponseStatus _status;
    private final MessageCollector _messageCollector = MessageCollectorFactory.createMessageCollector();

    @Override
    public ExtensionResponseStatus getStatus() {
        return _status;
    }

    @Override
    public void setStatus(final ExtensionResponseStatus inStatus) {
        _status = inStatus;
    }

    @Override
    public boolean hasStatus(final ExtensionResponseStatus inStatus) {
        return _status == inStatus;
    }

    @Override
    public MessageCollector getMessageCollector() {
        return _messageCollector;
    }
}
