package com.talbero.framework.eventbus;

import com.talbero.framework.eventbus.api.IEventBusProcessor;

/** Stand-in for the host platform's base of event-bus processors: only what this module calls and overrides. */
public abstract class AbstractEventBusProcessor implements IEventBusProcessor {

    /** Called when the processor is started; nothing to do here. */
    public void initialize() {
    }

    /** Called when the processor is stopped; nothing to do here. */
    public void shutdown() {
    }
}
