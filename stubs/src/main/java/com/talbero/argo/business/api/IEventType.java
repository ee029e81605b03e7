package com.talbero.argo.business.api;

/** Stand-in for the host platform's event type: only what this module calls. */
public interface IEventType {
    /** The event type's id. */
    String getId();
}
