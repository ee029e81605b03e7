package com.talbero.services.util;

import com.talbero.argo.business.api.IEventType;
import com.talbero.argo.business.api.Serviceable;
import com.talbero.services.business.event.EventManagerPea;
import com.talbero.services.business.rules.EventType;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's test helpers for service events: events are read from the persistence stand-in. */
public final class EventTestUtils {

    private EventTestUtils() {
    }

    /** @return the helper that answers questions about recorded events */
    @NotNull
    public static EventTestUtils sm() {
        return new EventTestUtils();
    }

    /** @return whether an event of the type was recorded against the entity */
    public boolean hasEventTypeBeenRecorded(@NotNull final IEventType inEventType, @NotNull final Serviceable inEntity) {
        EventType eventType = EventType.findEventType(inEventType.getId());
        return eventType != null && !new EventManagerPea().getEventHistory(eventType, inEntity).isEmpty();
    }
}
