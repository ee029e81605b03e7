package com.talbero.framework.eventbus.api;

/** Stand-in for the host platform's marker of processors that reply asynchronously. */
public interface IEventBusAsyncReplyProcessor extends IEventBusProcessor {
}
