package com.talbero.framework.eventbus;

import com.talbero.framework.eventbus.api.IEventBusFilter;

/** Stand-in for the host platform's base of event-bus filters. */
public abstract class AbstractEventBusFilter implements IEventBusFilter {
}
