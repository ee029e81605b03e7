package com.talbero.framework.eventbus.api;

import com.talbero.framework.events.eventbus.IBusEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/** Stand-in for the host platform's event-bus filter: only what this module calls and implements. */
public interface IEventBusFilter {

    /** @return whether the event passes the filter */
    boolean filter(@NotNull IBusEvent inEvent, @Nullable Map inProperties);
}
