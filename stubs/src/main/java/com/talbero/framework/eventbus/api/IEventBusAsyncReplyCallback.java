package com.talbero.framework.eventbus.api;

import com.talbero.framework.util.message.MessageCollector;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's asynchronous event-bus reply callback: only what this module implements. */
public interface IEventBusAsyncReplyCallback {

    /** Called when the asynchronous processing has finished. */
    void onCall(@NotNull MessageCollector inMessageCollector);
}
