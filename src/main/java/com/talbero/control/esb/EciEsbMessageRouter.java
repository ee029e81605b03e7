/*
 * Routes an ECI message map to an ESB endpoint. The map's ECIMESSAGETYPE entry selects a delivery
 * strategy, the strategy derives the endpoint address from the map, and the injected IMapRouter
 * delivers the map there, with its result returned as processMap's result. The strategy map is
 * copied into a new HashMap at construction, so later additions to or removals from the caller's
 * map do not change routing.
 */
package com.talbero.control.esb;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.api.IMapRouter;
import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;
import com.talbero.framework.util.BizFailure;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EciEsbMessageRouter implements IEciMapProcessor<Object> {

    public EciEsbMessageRouter(@NotNull IMapRouter<String> inMapRouter, @NotNull Map<String, IEciEsbMessageDeliveryStrategy> inEciMessageDeliveryStrategyMap) {
        _mapRouter = inMapRouter;
        _eciMessageDeliveryStrategyMap = new HashMap<>();
        _eciMessageDeliveryStrategyMap.putAll(inEciMessageDeliveryStrategyMap);
    }

    @Override
    @Nullable
    public Object processMap(@NotNull Map<String, Object> inOutEciMessageMap) {
        // A missing type entry yields a null key, which fails the lookup below unless a strategy
        // was registered under null. A non-String value throws ClassCastException.
        String eciMessageType = (String) inOutEciMessageMap.get("ECIMESSAGETYPE");
        IEciEsbMessageDeliveryStrategy eciMessageDeliveryStrategy = _eciMessageDeliveryStrategyMap.get(eciMessageType);
        if (eciMessageDeliveryStrategy == null) {
            String complaintSummary = String.format("unrecognized eci message: unable to route ECI message(%s)", eciMessageType);
            LOGGER.error(String.format("%s; message(%s)", complaintSummary, inOutEciMessageMap));
            throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaintSummary);
        }
        String esbDeliveryEndpoint = eciMessageDeliveryStrategy.getEsbDeliveryEndpoint(inOutEciMessageMap);
        // A strategy may decline a message by returning null. Like an unknown type, this logs the
        // full message map at error level, while the thrown BizFailure carries only the summary.
        if (esbDeliveryEndpoint == null) {
            String complaintSummary = String.format("unknown delivery endpoint: unable to route ECI message(%s)", eciMessageType);
            LOGGER.error(String.format("%s; message(%s)", complaintSummary, inOutEciMessageMap));
            throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaintSummary);
        }
        return _mapRouter.routeMap(esbDeliveryEndpoint, inOutEciMessageMap);
    }

    private static final Logger LOGGER = Logger.getLogger(EciEsbMessageRouter.class);
    @NotNull private final Map<String, IEciEsbMessageDeliveryStrategy> _eciMessageDeliveryStrategyMap;
    @NotNull private final IMapRouter<String> _mapRouter;

}
