package com.talbero.services.business.rules;

import com.talbero.argo.business.api.IEventType;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's resolver of an event type at the time of use: only what this module calls. */
public class EventTypeResolver {

    private final IEventType _eventType;

    /** Resolves the given event type when asked. */
    public EventTypeResolver(@NotNull final IEventType inEventType) {
        _eventType = inEventType;
    }

    /** @return the stored event type of the given one */
    @NotNull
    public EventType get() {
        return EventType.resolveIEventType(_eventType);
    }
}
