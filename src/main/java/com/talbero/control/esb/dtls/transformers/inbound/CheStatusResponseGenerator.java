package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.control.beans.dtls.CHEStatusResponse;
import com.talbero.control.beans.dtls.Response;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.tls.transformers.inbound.TlsEventGeneratorUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class CheStatusResponseGenerator extends AbstractDtlsResponseGenerator {
    /**
     * Validate and handle a single CHE status response.
     *
     * @param inResponse  response to validate and handle
     * @param inAdapterId ECI adapter ID (carrier ID).
     * @param inOutEvents bus events generated for TLS inResponse(s)
     */
    @Override
    protected void handleTlsResponse(@NotNull final Response inResponse, @NotNull final String inAdapterId, @NotNull final Collection<IBusEvent> inOutEvents) throws BizFailure {
        // The base class is expected to pass only CHE status responses here; any other Response
        // type throws ClassCastException.
        CHEStatusResponse cheStatusResponse = (CHEStatusResponse)inResponse;
        // Stops before any event is built when no helper exists for this adapter id.
        EciEventHelper eciEventHelper = TlsEventGeneratorUtils.failOnNull(getEciEventHelper(inAdapterId),
                "no inEciEventHelper, check adapterId for %s" +  inAdapterId );
        // Adds at most one bus event to the output collection.
        CheStatusUtil.handleCheStatus(cheStatusResponse.getCHEStatus(), cheStatusResponse.getTimestamp(), eciEventHelper, inOutEvents);
    }

}
