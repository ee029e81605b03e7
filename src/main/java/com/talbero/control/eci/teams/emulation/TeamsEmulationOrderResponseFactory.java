/*
 * Turns TEAMS ECI order messages into emulation responses and derives the id each response is
 * registered under. The message field ECIMESSAGETYPE selects both the order-key field used in the
 * id and the response class built for AGV, ASC or QC orders. createAndRegisterEmulationResponse
 * computes the id before building the response, so a missing or unknown type fails before anything
 * is registered.
 */
package com.talbero.control.eci.teams.emulation;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.AbstractEciEmulationOrderResponseFactory;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.framework.util.BizFailure;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TeamsEmulationOrderResponseFactory
		extends AbstractEciEmulationOrderResponseFactory {
	public TeamsEmulationOrderResponseFactory(final @NotNull EciEmulationContext inEciEmulationContext,
	                                          final @NotNull IEciMapProcessor<Object> inEciMessageRouter) {
		_eciEmulationContext = inEciEmulationContext;
		_eciMessageRouter = inEciMessageRouter;
		LOGGER.debug(String.format("created(%s)", this));
	}

	/**
	 * Builds "type:key" from the type-specific order key; for "asc_orders" with ASCORD_ORDERGKEY
	 * 17 the id is "asc_orders:17", and a missing key field yields "asc_orders:null".
	 */
	@NotNull
	@Override
	public Object getEciEmulationId(final @NotNull Map<String, Object> inEciOrderMessageMap) {
		final String eciMessageType = (String) inEciOrderMessageMap.get("ECIMESSAGETYPE");
		// A missing type is reported as a BizFailure, while a present but unsupported type gets an
		// IllegalArgumentException below.
		if (eciMessageType == null) {
			throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
			                        String.format("unrecognized TEAMS ECI message(%s)",
			                                      inEciOrderMessageMap));
		}

		final String eciMessageKeyFieldName;
		switch (eciMessageType) {
			case "agv_orders":
				eciMessageKeyFieldName = "AGVORD_ORDERGKEY";
				break;
			case "asc_orders":
				eciMessageKeyFieldName = "ASCORD_ORDERGKEY";
				break;
			case "qc_orders":
				eciMessageKeyFieldName = "QCORD_ORDERGKEY";
				break;
			default:
				throw newUnsupportedEciMessageException(inEciOrderMessageMap);
		}
		return String.format("%s:%s", eciMessageType, inEciOrderMessageMap.get(eciMessageKeyFieldName));
	}

	@NotNull
	@Override
	public IEciEmulationResponse createAndRegisterEmulationResponse(final @NotNull Map<String, Object> inTeamsEciOrderMessageMap) {
		// Computing the id first also validates ECIMESSAGETYPE, so the switch below, which would
		// throw NullPointerException on a null type, only sees a supported type.
		final Object emulationId = getEciEmulationId(inTeamsEciOrderMessageMap);
		final IEciEmulationResponse teamsEciEmulationResponse =
				createTeamsEciEmulationOrderResponse(inTeamsEciOrderMessageMap);
		registerEciEmulationResponse(emulationId, teamsEciEmulationResponse);
		LOGGER.debug(String.format("created emulationId(%s) with initial response(%s)",
		                           emulationId, teamsEciEmulationResponse));
		return teamsEciEmulationResponse;
	}

	@NotNull
	private IEciEmulationResponse createTeamsEciEmulationOrderResponse(final @NotNull Map<String, Object> inEciOrderMessageMap) {
		final String eciMessageType = (String) inEciOrderMessageMap.get("ECIMESSAGETYPE");
		// Each response gets the shared emulation context, the router and the order message that
		// created it.
		switch (eciMessageType) {
			case "agv_orders":
				return new TeamsAgvOrderEmulationResponse(_eciEmulationContext, _eciMessageRouter,
				                                          inEciOrderMessageMap);
			case "asc_orders":
				return new TeamsAscOrderEmulationResponse(_eciEmulationContext, _eciMessageRouter,
				                                          inEciOrderMessageMap);
			case "qc_orders":
				return new TeamsQcOrderEmulationResponse(_eciEmulationContext, _eciMessageRouter,
				                                         inEciOrderMessageMap);
			default:
				throw newUnsupportedEciMessageException(inEciOrderMessageMap);
		}
	}

	@NotNull
	private static RuntimeException newUnsupportedEciMessageException(final @NotNull Map<String, Object> inUnsupportedEciMessageMap) {
		return new IllegalArgumentException(String.format("unsupported eci message(%s)",
		                                                  inUnsupportedEciMessageMap));
	}

	private static final Logger LOGGER = Logger.getLogger(TeamsEmulationOrderResponseFactory.class);

	/**
	 * Both fields are set once in the constructor and passed unchanged into every response built
	 * here.
	 */
	private final EciEmulationContext _eciEmulationContext;
	private final IEciMapProcessor<Object> _eciMessageRouter;
}
