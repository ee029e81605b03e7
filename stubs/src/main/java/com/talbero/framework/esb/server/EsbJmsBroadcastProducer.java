package com.talbero.framework.esb.server;

import com.talbero.framework.events.eventbus.IBusEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for the host platform's JMS broadcast producer: only what this module calls; the host's JMS is not part of this build. */
public class EsbJmsBroadcastProducer {

    /** @return whether the producer runs; it never does here */
    public boolean isJmsBroadcastProducerRunning() {
        return false;
    }

    /** Broadcasts an event to the other nodes. */
    public void broadcastMessage(@NotNull final IBusEvent inEvent, @NotNull final BroadcastTypeEnum inType,
                                 @Nullable final Map<String, Serializable> inHeaders) {
        throw new UnsupportedOperationException("host ESB is not available");
    }
}
