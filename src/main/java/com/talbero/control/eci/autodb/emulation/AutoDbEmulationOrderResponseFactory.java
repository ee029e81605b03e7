/*
 * Picks one of three order-type-specific emulation responses from a message's ECIMESSAGETYPE and
 * registers it under an id built from that type and the order's gkey field.
 * createAndRegisterEmulationResponse computes the id first, then builds the response with the
 * context and router kept since construction, then registers it through the inherited
 * registerEciEmulationResponse. Both lookups switch on the same three type strings. Any other type
 * raises IllegalArgumentException, and a missing type raises BizFailure.
 */
package com.talbero.control.eci.autodb.emulation;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.AbstractEciEmulationOrderResponseFactory;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.framework.util.BizFailure;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * AutoDb implementation of an ECI emulation response factory.
 *
 */
public class AutoDbEmulationOrderResponseFactory extends AbstractEciEmulationOrderResponseFactory {

    public AutoDbEmulationOrderResponseFactory(@NotNull EciEmulationContext inEciEmulationContext,
                                               @NotNull IEciMapProcessor<Object> inEciMessageRouter) {
        _eciEmulationContext = inEciEmulationContext;
        _eciMessageRouter = inEciMessageRouter;
        LOGGER.debug(String.format("created(%s)", this));
    }

    @SuppressWarnings("ConstantConditions")
    @NotNull
    @Override
    public Object getEciEmulationId(@NotNull Map<String, Object> inEciOrderMessageMap) {
        // A missing type is rejected here with a BizFailure, so the string switch below never sees
        // null and cannot throw NullPointerException.
        final String eciMessageType = (String) inEciOrderMessageMap.get("ECIMESSAGETYPE");
        if (eciMessageType == null) {
            throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
                    String.format("unrecognized AutoDB ECI message(%s)", inEciOrderMessageMap));
        }

        final String eciMessageKeyFieldName;
        switch (eciMessageType) {
            case "qc_orders":
                eciMessageKeyFieldName = "QCORD_ORDERGKEY";
                break;
            case "agv_orders":
                eciMessageKeyFieldName = "AGVORD_ORDERGKEY";
                break;
            case "asc_orders":
                eciMessageKeyFieldName = "ASCORD_ORDERGKEY";
                break;
            default:
                throw newUnsupportedEciMessageException(inEciOrderMessageMap);
        }
        // The id pairs the type with the type's gkey, so gkeys that repeat across order tables
        // stay apart: agv_orders with AGVORD_ORDERGKEY 42 yields "agv_orders:42". An absent gkey
        // gives "agv_orders:null" rather than failing.
        return String.format("%s:%s", eciMessageType, inEciOrderMessageMap.get(eciMessageKeyFieldName));
    }

    @NotNull
    @Override
    public IEciEmulationResponse createAndRegisterEmulationResponse(
            @NotNull final Map<String, Object> inAutoDbEciOrderMessageMap) {
        // The id is computed first, so a missing or unsupported type fails before any response is
        // built or registered.
        final Object emulationId = getEciEmulationId(inAutoDbEciOrderMessageMap);
        final IEciEmulationResponse autodbEciEmulationResponse
                = createAutoDbEciEmulationOrderResponse(inAutoDbEciOrderMessageMap);
        // Registration uses the same id that getEciEmulationId returns, so later lookups must
        // derive their id the same way.
        registerEciEmulationResponse(emulationId, autodbEciEmulationResponse);

        LOGGER.debug(String.format("created emulationId(%s) with initial response(%s)", emulationId,
                autodbEciEmulationResponse));
        return autodbEciEmulationResponse;
    }

    @NotNull
    private IEciEmulationResponse createAutoDbEciEmulationOrderResponse(
            @NotNull final Map<String, Object> inEciOrderMessageMap) {
        final String eciMessageType = (String) inEciOrderMessageMap.get("ECIMESSAGETYPE");
        // This switch repeats the type cases of getEciEmulationId and must be kept in step with
        // them. When it is reached through createAndRegisterEmulationResponse, a null type has
        // already been rejected.
        switch (eciMessageType) {
            case "qc_orders":
                return new AutoDbQcOrderEmulationResponse(_eciEmulationContext, _eciMessageRouter,
                        inEciOrderMessageMap);
            case "agv_orders":
                return new AutoDbAgvOrderEmulationResponse(_eciEmulationContext, _eciMessageRouter,
                        inEciOrderMessageMap);
            case "asc_orders":
                return new AutoDbAscOrderEmulationResponse(_eciEmulationContext, _eciMessageRouter,
                        inEciOrderMessageMap);
            default:
                throw newUnsupportedEciMessageException(inEciOrderMessageMap);
        }
    }

    @NotNull
    private static RuntimeException newUnsupportedEciMessageException(
            @NotNull final Map<String, Object> inUnsupportedEciMessageMap) {
        return new IllegalArgumentException(String.format("unsupported eci message(%s)", inUnsupportedEciMessageMap));
    }

    @SuppressWarnings("StaticNonFinalField")
    private static final Logger LOGGER = Logger.getLogger(AutoDbEmulationOrderResponseFactory.class);

    private final EciEmulationContext _eciEmulationContext;
    private final IEciMapProcessor<Object> _eciMessageRouter;
}
