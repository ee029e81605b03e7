/*
 * Turns a TLS CHE status response into bus events. handleTlsResponse casts the generic response,
 * resolves the event helper for the adapter, and hands the status and timestamp to CheStatusUtil,
 * which adds the events to the caller's collection.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.beans.tls.CHEStatusResponse;
import com.talbero.control.beans.tls.Response;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Inbound transformer used to convert TLS CHEStatusResponse messages into Navis Argo bus events.
 */
public class CheStatusResponseGenerator extends AbstractTlsResponseGenerator {

	@Override
	protected void handleTlsResponse(@NotNull Response inResponse, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents) throws BizFailure {
		final CHEStatusResponse cheStatusResponse = (CHEStatusResponse)inResponse;

		final EciEventHelper eciEventHelper = TlsEventGeneratorUtils.failOnNull(
				getEciEventHelper(inAdapterId),
				"no inEciEventHelper, check adapterId for %s" + inAdapterId);

		// Status handling is delegated to CheStatusUtil along with the response timestamp, and any
		// events go into inOutEvents.
		CheStatusUtil.handleCheStatus(cheStatusResponse.getCHEStatus(), cheStatusResponse.getTimestamp(), eciEventHelper, inOutEvents);
	}
}
