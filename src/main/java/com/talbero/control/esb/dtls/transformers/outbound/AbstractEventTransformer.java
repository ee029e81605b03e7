/*
 * Turns a bus event into zero or more DTLS Event objects and wraps each one as an ECI message map,
 * which is appended to the caller's collection. generateEciMessages first checks for a user
 * context, the KALMAR_EAI_AUTOSTRAD license and a unique "dtls" adapter id. It then asks the
 * subclass's generateDtlsEvent for the events. Finally it loops over every "dtls" adapter id in
 * the user's scope and every event, converting each event for that adapter through convertEvent.
 * Subclasses get the injected manager and finder through setters and can reach the position and
 * target factories built from them.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.Event;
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
 * Transforms *SOME* bus events to DTLS Event (DTLS-Request) object and wraps it in TLS message to be sent through ECI.
 * <p>
 * All event generators are not expected to generate duplicate DTLS-Event objects during one TLS-Generation cycle that
 * is called generateEciMessages.
 */
public abstract class AbstractEventTransformer implements IBusEventToEciMessageGenerator {


  private static final Logger LOGGER = Logger.getLogger(AbstractEventTransformer.class);

  /**
   * Manager and finder are injected through the setters below; the factory getters pass whatever
   * is currently set straight through.
   */
  private IControlManager _controlManager;
  private IControlFinder _controlFinder;

  /**
   * Each early exit returns before anything is added to inOutEciMessages. Otherwise the number of
   * maps added is the adapter count times the event count; for example, two adapters and three
   * events give six maps.
   */
  @Override
  public void generateEciMessages(@NotNull IBusEvent inBusEvent, @NotNull Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
    BaseTlsTransformerUtils.logAtDebug(LOGGER, "Received->%s", inBusEvent);

    UserContext userContext = inBusEvent.getUserContext();
    // Without a user context there is no scope to look up adapters in and nothing to check the
    // license against, so the event is logged and dropped.
    if (userContext == null) {
      BaseTlsTransformerUtils.logAtError(LOGGER, "null user context associated with event bus message(%s)", inBusEvent);
      return;
    }
    if (!ControlLicenseUtils.isKalmarEaiAutostradFeatureEnabled(userContext)) {
      LOGGER.warn("Not creating dtls message, KALMAR_EAI_AUTOSTRAD license is missing.");
      return;
    }

    // This single id is only what the subclass receives; the messages themselves are later built
    // for every adapter id in the scope. A null id stops processing before the subclass is called.
    String eciAdapterId = EciConfigurationHelper
            .getUniqueAdapterId(EciConfigurationHelper.getAdapterIds(userContext.getScopeCoordinate(), "dtls"));
    if (eciAdapterId == null) {
      BaseTlsTransformerUtils.logAtError(LOGGER, "null eciAdapterId associated with event bus message(%s)", inBusEvent);
      return;
    }

    // The raw event type key is mapped to the enum that is handed to the subclass and printed in
    // the log lines.
    BusEventTypeEnum eventType = BusEventTypeEnum.getEnum(inBusEvent.getEventType());
    List<Event> dtlsEvents = generateDtlsEvent(inBusEvent, userContext, eciAdapterId, eventType);

    // A subclass signals that there is nothing to send by returning either null or an empty list;
    // both end here.
    if (dtlsEvents == null || dtlsEvents.isEmpty()) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("received bus event %s/%s did not produce any outbound message", inBusEvent.getPrimaryEntityName(), eventType));
      return;
    }

    ScopeCoordinates userScopeCoordinates = userContext.getScopeCoordinate();

    // Adapter ids are looked up again for the same scope and "dtls" type. An empty array ends
    // processing with a hint to check eci-properties.xml, and several ids are allowed.
    String[] eciAdapterIds = EciConfigurationHelper.getAdapterIds(userScopeCoordinates, "dtls");
    if (eciAdapterIds.length == 0) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("no adapter instance(s) were found matching(%s), check eci-properties.xml", userScopeCoordinates));
      return;
    } else if (eciAdapterIds.length > 1) {
      BaseTlsTransformerUtils.logAtDebug(LOGGER, "multiple adapter instances(%s) were found matching(%s)", Arrays.asList(eciAdapterIds), userScopeCoordinates);
    }

    // The outer loop is over adapters and the inner loop over events, so all events for the first
    // adapter are added before any for the second.
    for (String dtlsAdapterId : eciAdapterIds) {
      for (Event dtlsEvent : dtlsEvents) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("Transformed->>(busEvent %s/%s) into DTLS-Event %s/%s"
                , inBusEvent.getPrimaryEntityName(), eventType, dtlsEvent.getClass().getSimpleName(), inBusEvent.getFieldValue(EciBizMetafield.ECI_COMMAND_IDENTIFIER)));

        // Each map is typed dtls_request, names its adapter, and carries under
        // dtls_request_message the event converted for that specific adapter.
        EciMessageMutator eciMessageMutator = new EciMessageMutator("dtls_request").setEciMessageField("eciAdapterId", dtlsAdapterId).
                setEciMessageField("dtls_request_message", convertEvent(dtlsEvent, dtlsAdapterId));

        LogUtils.forceLogAtInfo(LOGGER, String.format("Transformed->>(busEvent %s/%s) into DTLS-Event %s/%s"
                , inBusEvent.getPrimaryEntityName(), eventType, dtlsEvent.getClass().getSimpleName(), inBusEvent.getFieldValue(EciBizMetafield.ECI_COMMAND_IDENTIFIER)));

        inOutEciMessages.add(eciMessageMutator.getEciMessage());
      }
    }
  }

  /**
   * Subclass hook that builds the DTLS events for one bus event; returning null or an empty list
   * means no message is produced.
   */
  @Nullable
  abstract protected List<Event> generateDtlsEvent(@NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext
          , @NotNull String inAdapterId, @NotNull BusEventTypeEnum inEventType) throws BizViolation;


  /**
   * Adapter-based transformation for TBA-DTLS conversion.
   *
   * @param inEvent         translate the passed-in event
   * @param inTargetAdapter generate the event for the passed-in adapter's version to TLS
   * @return the TLS version of the passed-in event
   */
  @NotNull
  protected static Event convertEvent(@NotNull Event inEvent, @NotNull String inTargetAdapter) {
    // Adapter-based transformation for TBA-DTLS conversion.
    Event eventOut = (Event) EciExtensionUtils.transformN4ToEci(inTargetAdapter, EciBizMetafield.ECI_EVENT, inEvent);

    // If the adapter-specific transform yields null, the unconverted input event is sent instead,
    // so this method never returns null.
    if (eventOut == null) {
      BaseTlsTransformerUtils.logAtWarn(LOGGER, String.format("transformation of DTLS-Event resulted in a null value, check transformEciToN4 for entry %s", EciBizMetafield.ECI_EVENT.getFieldId()));
      return inEvent;
    }
    return eventOut;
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
   * Factory built from the current manager and finder, so subclasses should call it only after
   * both setters have run.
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
