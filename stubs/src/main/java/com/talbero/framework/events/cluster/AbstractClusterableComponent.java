package com.talbero.framework.events.cluster;

import com.talbero.framework.events.handler.ComponentEventMessage;
import com.talbero.framework.util.message.MessageCollector;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's base of components that hear cluster-wide events: only what this module calls and overrides. */
public abstract class AbstractClusterableComponent {

    private final ClusterableEvents _event;

    /** @param inEvent the kind of event the component handles */
    protected AbstractClusterableComponent(@NotNull final ClusterableEvents inEvent) {
        _event = inEvent;
    }

    /** Handles an event. */
    public abstract void onEvent(@NotNull ComponentEventMessage inEventMsg, @NotNull MessageCollector inOutMc);
}
