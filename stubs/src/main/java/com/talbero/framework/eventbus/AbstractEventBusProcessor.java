package com.talbero.framework.eventbus;

import com.talbero.framework.eventbus.api.IEventBusProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host platform's base of event-bus processors: only what this module calls and overrides.
 * By default a processor wants the events whose types are keys of its events map.
 */
public abstract class AbstractEventBusProcessor implements IEventBusProcessor {

    private final Map<String, Set<String>> _events = new HashMap<>();

    /** @return the event types the processor is configured for, each with its entity names */
    @NotNull
    public Map<String, Set<String>> getEvents() {
        return _events;
    }

    /** @param inEvents the event types the processor is configured for, each with its entity names */
    public void setEvents(@Nullable final Map<String, Set<String>> inEvents) {
        _events.clear();
        if (inEvents != null) {
            _events.putAll(inEvents);
        }
    }

    @Override
    public boolean filter(@NotNull final IBusEvent inEvent, @Nullable final Map inProperties) {
        // The bus delivers only the event types the processor subscribes to (its events); the base filter adds nothing.
        return true;
    }

    /** @return a short description of the event for logs */
    @NotNull
    protected String getFormattedEvent(@NotNull final IBusEvent inEvent) {
        return inEvent.toCompactString();
    }

    /** Called when the processor is started; nothing to do here. */
    public void initialize() {
    }

    /** Called when the processor is stopped; nothing to do here. */
    public void shutdown() {
    }
}
