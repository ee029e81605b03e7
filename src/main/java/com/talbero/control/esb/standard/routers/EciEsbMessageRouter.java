/*
 * Routes an ECI message map to an ESB endpoint and hands it to a forwarder. processMap reads the
 * "ECIMESSAGETYPE" entry, looks up the delivery strategy registered for that type, asks that
 * strategy for an endpoint address, then passes the address and the unchanged map to the payload
 * forwarder and returns whatever the forwarder returns. A missing strategy and a null endpoint
 * each log the full message and throw a BizFailure, so the forwarder is only reached with a
 * non-null address.
 */
package com.talbero.control.esb.standard.routers;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;
import com.talbero.control.esb.api.IPayloadForwarder;
import com.talbero.framework.util.BizFailure;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EciEsbMessageRouter implements IEciMapProcessor<Object> {
	private static final Category LOGGER = Logger.getLogger(EciEsbMessageRouter.class);

	public EciEsbMessageRouter(@NotNull IPayloadForwarder<String, Map<String, Object>> inMapForwarder,
	                           @NotNull Map<String, IEciEsbMessageDeliveryStrategy> inEciMessageDeliveryStrategyMap) {
		_mapForwarder = inMapForwarder;
		// The strategy map is copied at construction, so later changes to the caller's map do not
		// alter routing.
		_eciMessageDeliveryStrategyMap = new HashMap<String, IEciEsbMessageDeliveryStrategy>(inEciMessageDeliveryStrategyMap);
	}

	@Override
	public String toString() {
		return String.format("%s(%s,%s)", super.toString(), _mapForwarder, _eciMessageDeliveryStrategyMap);
	}

	@Override
	@Nullable
	public Object processMap(@NotNull Map<String, Object> inEciMessageMap) {
		// An absent type entry gives a null key, which finds no strategy unless one was registered
		// under the null key, and so ends in the unrecognized-message failure below.
		final String eciMessageType = (String) inEciMessageMap.get("ECIMESSAGETYPE");
		final IEciEsbMessageDeliveryStrategy eciMessageDeliveryStrategy = _eciMessageDeliveryStrategyMap.get(eciMessageType);
		if (eciMessageDeliveryStrategy == null) {
			final String complaintSummary = String.format("unrecognized eci message: unable to route ECI message(%s)",
			                                              eciMessageType);

			LOGGER.error(String.format("%s; message(%s)", complaintSummary, inEciMessageMap));
			throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaintSummary);
		}

		// Strategies may return null, for example GkeyDeliveryStrategy built without an insert
		// endpoint when the gkey field is empty; such a message is rejected here instead of being
		// forwarded.
		final String esbDeliveryEndpoint = eciMessageDeliveryStrategy.getEsbDeliveryEndpoint(inEciMessageMap);
		if (esbDeliveryEndpoint == null) {
			final String complaintSummary = String.format("unknown delivery endpoint: unable to route ECI message(%s)",
			                                              eciMessageType);

			LOGGER.error(String.format("%s; message(%s)", complaintSummary, inEciMessageMap));
			throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaintSummary);
		}

		return _mapForwarder.forwardPayload(esbDeliveryEndpoint, inEciMessageMap);
	}

	@NotNull
	private final Map<String, IEciEsbMessageDeliveryStrategy> _eciMessageDeliveryStrategyMap;
	@NotNull
	private final IPayloadForwarder<String, Map<String, Object>> _mapForwarder;
}
