package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.Response;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.control.portal.ControlLicenseUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base response-generator for TLS responses. Generates bus events based on responses passed in
 * and invokes the ECI-N4 entity-field based mapping.
 * <p>
 * The base response-generator does some related bread and butter work.
 * </p>
 */
public abstract class AbstractDtlsResponseGenerator extends AbstractEciEventGenerator {

  /**
   * Same order as the event generator: adapter and user context first, then the license gate, then
   * read, convert and delegate to handleTlsResponse.
   */
  @Override
  public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
    final String eciAdapterId = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
    final EciEventHelper eciEventHelper = getEciEventHelper(eciAdapterId);
    UserContext tlsUserContext = BaseTlsEventGeneratorUtils.failOnNull(eciEventHelper.getUserContext(), "no userContext available for (%s)", eciAdapterId);

    // Without the license feature, nothing is read or converted and inOutEvents stays as passed
    // in.
    if (!ControlLicenseUtils.isKalmarEaiAutostradFeatureEnabled(tlsUserContext)) {
      LOGGER.warn("Ignoring the bus event, KALMAR_EAI_AUTOSTRAD license is missing.");
      return;
    }

    // The response is read from the "dtls_request_message" field, typed here as Response.
    final Response responseIn = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(Response.class, "dtls_request_message");

    // do the mapping (ECI -> N4) here.
    handleTlsResponse(convertResponse(responseIn, eciAdapterId), eciAdapterId, inOutEvents);

    // Logs every event in the collection, including any present before the call.
    for (IBusEvent busEvent : inOutEvents) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("Generated->>(TLS-response %s) into %s", responseIn.getClass().getSimpleName(), busEvent));
    }
  }

  /**
   * For the given response (translated into N4 via ECI-N4 transformer of the corresponding event of the inEciMessageAccessor) - invoke business logic
   * and amend the given 'inOutEvents' accordingly.
   *
   * @param inResponse      corresponding DTLS message
   * @param inAdapterId    ECI-adapter attach to the given TLS (cranes)
   * @param inOutEvents
   */
  protected abstract void handleTlsResponse(@NotNull Response inResponse, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents);



  /**
   * If the transformation yields null, the untransformed response is returned, so
   * handleTlsResponse always receives a non-null response.
   */
  @NotNull
  private static Response convertResponse(@NotNull Response inResponse, @NotNull String inAdapterId){
    Response responseOut = (Response)EciExtensionUtils.transformEciToN4(inAdapterId, EciBizMetafield.ECI_RESPONSE, inResponse);
    if (responseOut != null) {
      return responseOut;
    }
    BaseTlsTransformerUtils.logAtWarn(LOGGER, "transformation of DTLS-Response resulted in a null value, check transformEciToN4 for entry %s", EciBizMetafield.ECI_RESPONSE.getFieldId());
    return inResponse;
  }

  private static final Logger LOGGER = Logger.getLogger(AbstractDtlsResponseGenerator.class);
}
