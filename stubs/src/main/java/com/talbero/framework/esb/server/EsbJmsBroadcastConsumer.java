package com.talbero.framework.esb.server;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for the host platform's JMS broadcast consumer: keeps the registered consumers; the host's JMS is not part of this build. */
public class EsbJmsBroadcastConsumer {

    private final Set<Object> _consumers = Collections.synchronizedSet(new LinkedHashSet<>());

    /** Registers a consumer of broadcasts. */
    public void registerConsumer(@NotNull final Object inConsumer) {
        _consumers.add(inConsumer);
    }

    /** Removes a consumer of broadcasts. */
    public void unregisterConsumer(@NotNull final Object inConsumer) {
        _consumers.remove(inConsumer);
    }

    /** Starts listening to the broadcast topic. */
    public void initializeJmsBroadcastConsumer() {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** Stops listening to the broadcast topic. */
    public void stopJmsBroadcastConsumer() {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** Restarts or stops listening to the broadcast topic. */
    public void refreshJmsBroadcast(final boolean inEnabled) {
        throw new UnsupportedOperationException("host ESB is not available");
    }
}
