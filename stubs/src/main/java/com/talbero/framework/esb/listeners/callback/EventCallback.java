package com.talbero.framework.esb.listeners.callback;

/** Stand-in for the host platform's callback of ESB listeners: only what this module implements. */
public interface EventCallback {

    /** Called with each event received. */
    void eventReceived(Object inEvent) throws Exception;
}
