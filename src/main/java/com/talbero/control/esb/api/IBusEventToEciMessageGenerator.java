package com.talbero.control.esb.api;

import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Generates the ECI messages, each a map of fields, that an event bus message calls for.
 */
public interface IBusEventToEciMessageGenerator {

    /**
     * Adds the ECI messages generated for the given event to the given collection.
     *
     * @param inBusEvent         the event bus message
     * @param inOutEciMessages   receives the generated ECI messages
     * @throws BizViolation if the event cannot be transformed
     */
    void generateEciMessages(@NotNull IBusEvent inBusEvent, @NotNull Collection<Map<String, Object>> inOutEciMessages) throws BizViolation;
}
