package com.talbero.services.business.event;

import com.talbero.argo.business.api.Serviceable;

/** Stand-in for the host platform's event as handed to a groovy script: only what this module calls. */
public class GroovyEvent {

    private final Event _event;
    private final Serviceable _entity;

    /** Wraps the event recorded against the entity. */
    public GroovyEvent(final Event inEvent, final Serviceable inEntity) {
        _event = inEvent;
        _entity = inEntity;
    }

    /** @return the event */
    public Event getEvent() {
        return _event;
    }

    /** @return the entity the event was recorded against */
    public Serviceable getEntity() {
        return _entity;
    }
}
