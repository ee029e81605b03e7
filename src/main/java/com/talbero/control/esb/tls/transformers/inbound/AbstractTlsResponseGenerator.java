/*
 * Receives an inbound TLS response, lets the adapter's ECI-to-N4 transformation rewrite it, passes
 * it to the subclass's handleTlsResponse, and then logs every bus event in the collection. It
 * follows the same flow as the event generator, but reads a Response under the same
 * "tls_request_message" key and applies the ECI_RESPONSE entry.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.Response;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractTlsResponseGenerator extends AbstractEciEventGenerator {
    @Override
    public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
        String eciAdapterId = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
        Response responseIn = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(Response.class, "tls_request_message");
        // Conversion runs before dispatch, so handlers see the transformed response or the
        // original one.
        handleTlsResponse(convertResponse(responseIn, eciAdapterId), eciAdapterId, inOutEvents);
        // All entries are logged, including any the caller added before this call.
        for (IBusEvent busEvent : inOutEvents) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("Generated->>(TLS-response %s) into %s", responseIn.getClass().getSimpleName(), busEvent));
        }
    }

    protected abstract void handleTlsResponse(@NotNull Response inResponse, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents);

    /**
     * A null transformation result is warned about and the original response is returned, so the
     * handler never gets null.
     */
    @NotNull
    private static Response convertResponse(@NotNull final Response inResponse, @NotNull final String inAdapterId) {
        final Response responseOut = (Response) EciExtensionUtils.transformEciToN4(inAdapterId, EciBizMetafield.ECI_RESPONSE, inResponse);
        if (responseOut != null) {
            return responseOut;
        }
        TlsTransformerUtils.logAtWarn(LOGGER,
                "transformation of TLS-Response resulted in a null value, " +
                        "check transformEciToN4 for entry %s",
                EciBizMetafield.ECI_RESPONSE.getFieldId());
        return inResponse;
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractTlsResponseGenerator.class);
}
