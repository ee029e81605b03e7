/*
 * Turns a bus event into DTLS Response objects and wraps each one as an ECI message map, which is
 * appended to the caller's collection. generateEciMessages runs the same gate checks as the event
 * variant: a user context, the KALMAR_EAI_AUTOSTRAD license and a unique "dtls" adapter id. It
 * then calls the subclass's generateDtlsResponse. It emits one map per adapter in the user's scope
 * per response, each converted through convertResponse. The manager and finder are injected
 * through setters and feed the position and target factories.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.Response;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.portal.ControlLicenseUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transforms an event bus event to a DTLS Response and then to a TLS message.
 */
public abstract class AbstractResponseTransformer implements IBusEventToEciMessageGenerator {

  private static final Logger LOGGER = Logger.getLogger(AbstractResponseTransformer.class);

  /**
   * Set from outside through the setters; the factory getters pass the current values straight
   * through.
   */
  private IControlManager _controlManager;
  private IControlFinder _controlFinder;

  /**
   * Nothing is added to inOutEciMessages on any early exit; otherwise the method adds adapters
   * times responses maps, so one response and one adapter give one map.
   */
  @Override
  public void generateEciMessages(@NotNull IBusEvent inBusEvent, @NotNull Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
    BaseTlsTransformerUtils.logAtDebug(LOGGER, "Received->%s", inBusEvent);

    UserContext userContext = inBusEvent.getUserContext();
    // With no user context there is no scope for the license check or the adapter lookup, so the
    // event is logged and skipped.
    if (userContext == null) {
      BaseTlsTransformerUtils.logAtError(LOGGER, "null user context associated with event bus message(%s)", inBusEvent);
      return;
    }
    if (!ControlLicenseUtils.isKalmarEaiAutostradFeatureEnabled(userContext)) {
      LOGGER.warn("Not creating dtls message, KALMAR_EAI_AUTOSTRAD license is missing.");
      return;
    }

    // Only this id reaches the subclass; the outgoing maps are later built for every matching
    // adapter. A null result stops processing before generateDtlsResponse runs.
    String eciAdapterId = EciConfigurationHelper
            .getUniqueAdapterId(EciConfigurationHelper.getAdapterIds(userContext.getScopeCoordinate(), "dtls"));
    if (eciAdapterId == null) {
      BaseTlsTransformerUtils.logAtError(LOGGER, "null eciAdapterId associated with event bus message(%s)", inBusEvent);
      return;
    }

    BusEventTypeEnum eventType = BusEventTypeEnum.getEnum(inBusEvent.getEventType());
    List<Response> dtlsResponses = generateDtlsResponse(inBusEvent, userContext, eciAdapterId, eventType);

    // Null and an empty list from the subclass both mean there is no response to send.
    if (dtlsResponses == null || dtlsResponses.isEmpty()) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("received bus event %s/%s did not produce any outbound message", inBusEvent.getPrimaryEntityName(), eventType));
      return;
    }

    ScopeCoordinates userScopeCoordinates = userContext.getScopeCoordinate();

    // Adapter ids are fetched again for the same scope; an empty array ends processing, while
    // several ids each get a copy of every response.
    String[] eciAdapterIds = EciConfigurationHelper.getAdapterIds(userScopeCoordinates, "dtls");
    if (eciAdapterIds.length == 0) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("no adapter instance(s) were found matching(%s), check eci-properties.xml", userScopeCoordinates));
      return;
    } else if (eciAdapterIds.length > 1) {
      BaseTlsTransformerUtils.logAtDebug(LOGGER, "multiple adapter instances(%s) were found matching(%s)", Arrays.asList(eciAdapterIds), userScopeCoordinates);
    }

    for (String dtlsAdapterId : eciAdapterIds) {
      for (Response dtlsResponse : dtlsResponses) {
        // The log line uses the response's own request ID, which subclasses are expected to fill
        // in.
        LogUtils.forceLogAtInfo(LOGGER, String.format("Transformed->>(busEvent %s/%s) into DTLS-Response %s/%s"
                , inBusEvent.getPrimaryEntityName(), eventType, dtlsResponse.getClass().getSimpleName(), dtlsResponse.getRequestID() ));

        // The message type is dtls_response, but the converted payload goes under the
        // dtls_request_message key, which readers of these maps depend on.
        EciMessageMutator eciMessageMutator = new EciMessageMutator("dtls_response").setEciMessageField("eciAdapterId", dtlsAdapterId).
                setEciMessageField("dtls_request_message", convertResponse(dtlsResponse, dtlsAdapterId));
        inOutEciMessages.add(eciMessageMutator.getEciMessage());
      }
    }
  }

  /**
   * Subclass hook that builds the responses for one bus event; returning null or an empty list
   * produces no message.
   */
  @Nullable
  abstract protected List<Response> generateDtlsResponse(@NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext
          , @NotNull String inAdapterId, @NotNull BusEventTypeEnum inEventType) throws BizViolation;

  /**
   * @param inResponse      translate the passed-in response
   * @param inTargetAdapter generate the response for the passed-in adapter's version to TLS
   * @return the TLS version of the passed-in response
   */
  @NotNull
  protected static Response convertResponse(@NotNull Response inResponse, @NotNull String inTargetAdapter) {
    // Adapter-based transformation for TBA-DTLS conversion.
    Response responseOut = (Response) EciExtensionUtils.transformN4ToEci(inTargetAdapter, EciBizMetafield.ECI_RESPONSE, inResponse);

    // If the adapter-specific transform yields null, the original response is returned and sent,
    // so callers never get null.
    if (responseOut == null) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("transformation of DTLS-Response resulted in a null value, check transformN4ToEci for entry %s", EciBizMetafield.ECI_RESPONSE.getFieldId()));
      return inResponse;
    }
    return responseOut;
  }

  @NotNull
  public IControlManager getControlManager() {
    return _controlManager;
  }

  public void setControlManager(@NotNull IControlManager inManager) {
    _controlManager = inManager;
  }

  @NotNull
  public IControlFinder getControlFinder() {
    return _controlFinder;
  }

  public void setControlFinder(@NotNull IControlFinder inFinder) {
    _controlFinder = inFinder;
  }

  /**
   * Factory built from the current manager and finder, so it is meant for use after both setters
   * have run.
   */
  @NotNull
  public DtlsPositionFactory getPositionFactory() {
    return DtlsPositionFactory.getInstance(getControlManager(), getControlFinder());
  }

  @NotNull
  public DtlsTargetFactory getTargetFactory() {
    return DtlsTargetFactory.getInstance(getControlManager(), getControlFinder());
  }

}
