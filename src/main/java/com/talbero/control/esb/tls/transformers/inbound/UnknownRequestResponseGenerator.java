package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.Response;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Generates an ECI order-rejected event for a response to an unrecognized request.
 * The WA gkey is taken from the request id, and the event
 * is generated for that WA, matching the CHE kind of the WA.
 *
 */
public class UnknownRequestResponseGenerator extends AbstractTlsResponseGenerator {
	/**
	 * Generates an ECI order-rejected event for the WA whose gkey is
	 * contained in the request id of the response.
	 */
	@Override
	protected void handleTlsResponse(@NotNull Response inResponse, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents)
			throws BizFailure {
		// Every response routed here is treated as a rejection of the WA named in its request id.
		handleUnknownRequestResponse(inResponse, inAdapterId, inOutEvents);
	}

	/**
	 * Generate a WA fail BusEvent
	 */
	private void handleUnknownRequestResponse(@NotNull Response inUnknownRequestResponse, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents) {
		// The request id must have the form "WA-<gkey>-ADD" (or DT-). An unparsable or UFV id
		// fails here, before any WA lookup.
		Long waGkey = TlsEventGeneratorUtils.failOnNull(TlsEventGeneratorUtils.getWaGkeyFromRequestId(inUnknownRequestResponse.getRequestID(), inUnknownRequestResponse),
		                         "No valid WA-gkey found in RequestID %s", inUnknownRequestResponse.getRequestID());
		EciEventHelper eciEventHelper = getEciEventHelper(inAdapterId);
		// Needs a user context for the WA load. A WA without a CHE kind throws here, so no event
		// is added.
		CheKindEnum cheKind = TlsEventGeneratorUtils.retrieveWaCheKind(waGkey, inUnknownRequestResponse, TlsEventGeneratorUtils.failOnNull(eciEventHelper.getUserContext(),
                                                                                             "no userContext available for(%s)", inAdapterId));
		// Sized for the two attributes put below.
		Map<MetafieldId, Serializable> baseEventAttributes = new HashMap<MetafieldId, Serializable>(2);
		TlsTransformerUtils.logAtError(LOGGER, TlsEventGeneratorUtils.LOG_MESSAGE_S_FOR_WA_D, DETAIL_MSG, waGkey);
		// The problem code is fixed regardless of CHE kind; chooseCheSpecificError is not used.
		baseEventAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ECI_UNRECOGNIZED");
		baseEventAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, DETAIL_MSG);
		// ASC kinds get the ASC rejection and auto shuttles the AGV one. Any other kind throws,
		// leaving the output collection unchanged.
		BusEventTypeEnum busEventType = TlsEventGeneratorUtils.chooseCheSpecificBusEvent(cheKind,
		                                                          BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, BusEventTypeEnum.ECI_AGV_ORDER_REJECTED);
		TlsTransformerUtils.logAtDebug(LOGGER, "generating BusEvent(%s) for WA(%s)", busEventType, waGkey);
		// Exactly one event is appended per handled response.
		inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(busEventType, waGkey, baseEventAttributes));
	}

	private static final Logger LOGGER = Logger.getLogger(UnknownRequestResponseGenerator.class);

	//@checkstyle:off VisibilityModifier
	static final String DETAIL_MSG = "Request not recognized, see TLS logs for details";
	//@checkstyle:on VisibilityModifier
}
