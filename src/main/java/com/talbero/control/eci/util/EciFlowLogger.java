/*
 * Logs an ECI message map through FlowLogger at the default level. The event id is the message id
 * when present, else the message type. The description is the whole map's toString for messages of
 * type "unknown", else the name produced by EciMessageNameEvaluator.
 */
package com.talbero.control.eci.util;

import com.talbero.control.util.FlowLogger;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * ECI specific flow logger.
 */

public class EciFlowLogger extends FlowLogger {

    public EciFlowLogger() {
        super(LOGGER_DEFAULT_LEVEL);
    }

    public void log(@NotNull String inGeneratorName, @NotNull Map<String, Object> inEciMessageMap, @NotNull String... inActorNames) {
        EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inEciMessageMap);
        Object messageId = eciMessageAccessor.getEciMessageId();
        String messageType = eciMessageAccessor.getEciMessageType();
        // A message without an id is logged under its type; for example, type "unknown" with no id
        // gives the event id "unknown".
        final String eventId = messageId != null ? messageId.toString() : messageType;
        String description;
        if ("unknown".equals(messageType)) {
            String eciMessage = inEciMessageMap.toString();
            description = String.format("%s", eciMessage);
        } else {
            description = new EciMessageNameEvaluator().apply(inEciMessageMap);
            assert description != null;
        }
        log(inGeneratorName, eventId, description, inActorNames);
    }
}
