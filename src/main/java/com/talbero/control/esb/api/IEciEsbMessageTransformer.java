package com.talbero.control.esb.api;

import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Implementations may only add to inOutEciMessages and must not drop received entries, so callers
 * must pass a mutable collection.
 */
public interface IEciEsbMessageTransformer {

    /**
     * Composes zero or more ECI messages, based on input parameter (an IBusEvent) and on input parameter ({@link Collection} of ECI messages),
     * and stores the composed ECI messages <b>in addition to</b> the received ECI messages.
     * @param inPayload - required; the IBusEvent, referenced as appropriate by this IEciEsbMessageTransformer's implementation.
     * @param inOutEciMessages required; the received ECI messages (typically empty), to which this IEciEsbMessageTransformer's implementation may add composed ECI messages to be sent to outbound endpoints.
     * @throws BizViolation if something goes wrong composing ECI messages.
     */
    void transformEsbMessage(@NotNull IBusEvent inPayload, @NotNull Collection<Map<String, Object>> inOutEciMessages) throws BizViolation;

}
