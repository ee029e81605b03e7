package com.talbero.framework.eventbus.api;

/** Stand-in for the host platform's base of event-bus response handlers: only what this module calls. */
public interface IEventBusBaseResponseHandler {

    /** How the processing of a published event ended. */
    enum ResponseState {
        /** Processed without error. */
        SUCCESS,
        /** The processing collected an error. */
        FAILURE
    }
}
