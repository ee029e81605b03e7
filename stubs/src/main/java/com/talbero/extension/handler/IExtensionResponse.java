package com.talbero.extension.handler;

import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the host platform's response of a code extension: only what this module calls. */
public interface IExtensionResponse {

    /** @return the status of the response */
    ExtensionResponseStatus getStatus();

    /** Sets the status of the response. */
    void setStatus(ExtensionResponseStatus inStatus);

    /** @return whether the response has the given status */
    boolean hasStatus(ExtensionResponseStatus inStatus);

    /** @return the messages of the response */
    MessageCollector getMessageCollector();
}
