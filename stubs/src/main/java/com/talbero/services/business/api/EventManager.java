package com.talbero.services.business.api;

import com.talbero.argo.business.api.Serviceable;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** Stand-in for the host platform's event manager: only what this module calls. */
public interface EventManager {

    /** @return the earliest event of the type recorded against the entity, or null */
    @Nullable
    Event getFirstEventByType(@NotNull EventType inEventType, @NotNull Serviceable inEntity);

    /** @return the latest event of the type recorded against the entity, or null */
    @Nullable
    Event getMostRecentEventByType(@NotNull EventType inEventType, @NotNull Serviceable inEntity);

    /** @return the latest event of the type recorded against the entity, or null */
    @Nullable
    Event getMostRecentEventByTypeFasterVersion(@NotNull EventType inEventType, @NotNull Serviceable inEntity);

    /** @return the events of the type recorded against the entity, earliest first */
    @NotNull
    List<Event> getEventHistory(@NotNull EventType inEventType, @NotNull Serviceable inEntity);
}
