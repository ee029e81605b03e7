package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.Request;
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
 * Base request-generator for TLS requests and the other way round. Generates bus requests (infra 'N4RequestC'
 * with our business ECI specific bus request as command, c.f. the respective 'xxxAdd4N4C') based on requests passed in
 * and invokes the ECI-N4 entity-field based mapping.
 * <p>
 * The base request-generator does some related bread and butter work.
 * </p>
 */
public abstract class AbstractDtlsRequestGenerator extends AbstractEciEventGenerator {

  /**
   * Same order as the event generator: adapter and user context first, then the license gate, then
   * read, convert and delegate to handleTlsRequest.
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

    // The request is read from the same "dtls_request_message" field that the event and response
    // generators use, typed here as Request.
    final Request requestIn = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(Request.class, "dtls_request_message");

    // do the mapping (ECI -> N4) here.
    handleTlsRequest(convertRequest(requestIn, eciAdapterId), eciAdapterId, inOutEvents);

    // Logs every event in the collection, including any present before the call.
    for (IBusEvent busEvent : inOutEvents) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("Generated->>(TLS-request %s) into %s", requestIn.getClass().getSimpleName(), busEvent));
    }
  }

  /**
   * For the given request (translated into N4 via ECI-N4 transformer of the corresponding event of the inEciMessageAccessor) - invoke business logic
   * and amend the given 'inOutEvents' accordingly.
   *
   * @param inRequest      corresponding DTLS message
   * @param inAdapterId    ECI-adapter attach to the given TLS (cranes)
   * @param inOutEvents
   */
  protected abstract void handleTlsRequest(@NotNull Request inRequest, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents);



  /**
   * If the transformation yields null, the untransformed request is returned, so handleTlsRequest
   * always receives a non-null request.
   */
  @NotNull
  protected static Request convertRequest(@NotNull Request inRequest, @NotNull String inAdapterId){
    Request  requestOut = (Request)EciExtensionUtils.transformEciToN4(inAdapterId, EciBizMetafield.ECI_REQUEST, inRequest);
    if (requestOut != null) {
      return requestOut;
    }
    BaseTlsTransformerUtils.logAtWarn(LOGGER, "transformation of DTLS-request resulted in a null value, check transformEciToN4 for entry %s", EciBizMetafield.ECI_REQUEST.getFieldId());
    return inRequest;
  }

  private static final Logger LOGGER = Logger.getLogger(AbstractDtlsRequestGenerator.class);
}
