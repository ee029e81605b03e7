package com.talbero.control.eventbus.processors;

/**
 * IEventBusMessageProcessingTimeCallback.
 */
public interface IEventBusMessageProcessingTimeCallback {

}
