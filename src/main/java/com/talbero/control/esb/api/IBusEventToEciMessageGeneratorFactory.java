package com.talbero.control.esb.api;

import com.talbero.framework.events.eventbus.IBusEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the generator of ECI messages for an event bus message.
 */
public interface IBusEventToEciMessageGeneratorFactory {

    /**
     * @return the generator for the given message; or null if there is none
     */
    @Nullable
    IBusEventToEciMessageGenerator getEciMessageGenerator(@NotNull IBusEvent inEventBusMessage);
}
