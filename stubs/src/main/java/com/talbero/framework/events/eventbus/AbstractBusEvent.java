package com.talbero.framework.events.eventbus;

/** Stand-in for the host platform's base of event-bus events: only what this module calls. */
public abstract class AbstractBusEvent implements IBusEvent {
}
