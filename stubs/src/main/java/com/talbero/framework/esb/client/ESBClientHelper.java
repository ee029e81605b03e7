package com.talbero.framework.esb.client;

import com.talbero.framework.esb.server.BroadcastTypeEnum;
import com.talbero.framework.events.eventbus.IBusEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for the host platform's ESB client helper: only what this module calls. */
public final class ESBClientHelper {

    private ESBClientHelper() {
    }

    /** Broadcasts an event over the host's JMS broadcast topic; the host's messaging is not part of this build. */
    public static void esbBroadcastJmsMessage(@NotNull final IBusEvent inEvent, @NotNull final BroadcastTypeEnum inType,
                                              @Nullable final Map<String, Serializable> inHeaderProperties) {
        throw new UnsupportedOperationException("host ESB broadcast is not available");
    }
}
