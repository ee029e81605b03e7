/*
 * Builds and registers emulation responses for yard-crane ECI order messages. The ECIMESSAGETYPE
 * field picks both the key field used to form the emulation id and the response to build.
 * Transport orders and command-queue entries both produce a YcAscOrderEmulationResponse that
 * shares this factory's context and router. Messages with no type or an unknown type are rejected
 * before any response is created.
 */
package com.talbero.control.eci.yardcrane.emulation;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.AbstractEciEmulationOrderResponseFactory;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.framework.util.BizFailure;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YcEmulationOrderResponseFactory extends AbstractEciEmulationOrderResponseFactory {
    public YcEmulationOrderResponseFactory(@NotNull final EciEmulationContext inEciEmulationContext,
                                           @NotNull final IEciMapProcessor<Object> inEciMessageRouter) {
        _eciEmulationContext = inEciEmulationContext;
        _eciMessageRouter = inEciMessageRouter;

        // Logs at debug level only, so creation is silent unless debug is enabled for this class.
        LOGGER.debug(String.format("created(%s)", toString()));
    }

    @Override
    @NotNull
    public Object getEciEmulationId(@NotNull final Map<String, Object> inEciOrderMessageMap) {
        String eciMessageType = (String)inEciOrderMessageMap.get("ECIMESSAGETYPE");
        if (eciMessageType == null) {
            // A missing type raises a BizFailure, while an unknown type raises the
            // IllegalArgumentException below.
            throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("unrecognized YardCrane ECI message(%s)", inEciOrderMessageMap));
        }
        String eciMessageKeyFieldName;
        switch (eciMessageType) {
            case "yc_transport_orders":
                eciMessageKeyFieldName = "YCTRO_TO_GKEY";
                break;
            case "yc_command_queue":
                eciMessageKeyFieldName = "YCCOQ_CQ_GKEY";
                break;
            default:
                throw newUnsupportedEciMessageException(inEciOrderMessageMap);
        }

        return String.format("%s:%s", eciMessageType, inEciOrderMessageMap.get(eciMessageKeyFieldName));
    }

    @Override
    @NotNull
    public IEciEmulationResponse createAndRegisterEmulationResponse(@NotNull final Map<String, Object> inYcEciOrderMessageMap) {
        // The id is computed first, so a missing or unknown message type throws before any
        // response object is built or registered.
        Object emulationId = getEciEmulationId(inYcEciOrderMessageMap);
        IEciEmulationResponse ycEciEmulationResponse = createYcEciEmulationOrderResponse(inYcEciOrderMessageMap);
        registerEciEmulationResponse(emulationId, ycEciEmulationResponse);
        LOGGER.debug(String.format("created emulationId(%s) with initial response(%s)", emulationId, ycEciEmulationResponse));

        return ycEciEmulationResponse;
    }

    @NotNull
    private IEciEmulationResponse createYcEciEmulationOrderResponse(
            @NotNull final Map<String, Object> inYcEciOrderMessageMap) {
        String eciMessageType = (String)inYcEciOrderMessageMap.get("ECIMESSAGETYPE");
        // Relies on the type having been checked by getEciEmulationId, since a switch on a null
        // String throws NullPointerException. Both accepted types map to the same response class.
        switch (eciMessageType) {
            case "yc_transport_orders":
                return new YcAscOrderEmulationResponse(
                        _eciEmulationContext, _eciMessageRouter, inYcEciOrderMessageMap);
            case "yc_command_queue":
                return new YcAscOrderEmulationResponse(
                        _eciEmulationContext, _eciMessageRouter, inYcEciOrderMessageMap);
            default:
                throw newUnsupportedEciMessageException(inYcEciOrderMessageMap);
        }     }

    @NotNull
    private static RuntimeException newUnsupportedEciMessageException(@NotNull final Map<String, Object> inUnsupportedEciMessageMap) {
        // Includes the whole message map in the text so the rejected content shows up in the
        // failure.
        return new IllegalArgumentException(String.format("unsupported eci message(%s)", inUnsupportedEciMessageMap));
    }

    private static final Logger LOGGER = Logger.getLogger(YcEmulationOrderResponseFactory.class);

    private final EciEmulationContext _eciEmulationContext;
    private final IEciMapProcessor<Object> _eciMessageRouter;
}
