package com.talbero.framework.esb.eventbus.util;

import com.talbero.framework.events.eventbus.IBusEvent;
import org.mule.api.MuleEvent;

/** Stand-in for the host platform's Mule event helpers: only what this module calls. */
public final class MuleEventUtils {

    private MuleEventUtils() {
    }

    /** @return the id of the bus event a Mule event carries, or null */
    public static String getBusEventId(final MuleEvent inEvent) {
        final Object payload = inEvent == null || inEvent.getMessage() == null ? null : inEvent.getMessage().getPayload();
        return payload instanceof IBusEvent ? ((IBusEvent) payload).getEventId() : null;
    }
}
