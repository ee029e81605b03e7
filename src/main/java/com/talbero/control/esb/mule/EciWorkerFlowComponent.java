package com.talbero.control.esb.mule;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.EciMessageProcessor;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;

/**
 * Does worker flow processing of ECI messages.
 */
public class EciWorkerFlowComponent implements Callable {

  /**
   * Outbound property name under which the processed ECI map travels on after this component.
   */
  public static final String MESSAGEPROPERTY_ECIMESSAGE = "eci_message_map";

  /**
   * Constructor. ECI message processing goes to an EciMessageProcessor built from the generator map.
   *
   * @param inEciEventGeneratorMap The event generators, keyed by name.
   */
  public EciWorkerFlowComponent(@NotNull Map<String, IEciEventGenerator> inEciEventGeneratorMap) {
    _eciMessageProcessor = new EciMessageProcessor(inEciEventGeneratorMap);
  }

  /**
   * If the payload is a map, expecting an ECI message map, it passes the map to the IJmsMessageProcessor.
   * Otherwise it logs an error and throws a business violation with the ECI_PROCESSING_ERROR property key.
   *
   * @param inEventContext The Mule event context holding the message.
   * @return The list of events produced for the message map.
   */
  @Nullable
  public Object onCall(@NotNull MuleEventContext inEventContext) throws Exception {
    @NotNull final MuleMessage message = inEventContext.getMessage();
    @Nullable final Object payload = message.getPayload(); // any payload
    // A null payload also fails this test, so null and non-map payloads are both rejected with a
    // BizViolation.
    if (!(payload instanceof Map)) {
      final String messageDescription;
      if (payload == null) {
        messageDescription = "null";
      } else {
        messageDescription = String.format("class(%s)", payload.getClass().getName());
      }
      String complaint = String.format("received incompatible message(%s); ignored", messageDescription);
      LOGGER.error(complaint);
      // Throwing here stops the flow; no message ID is set and nothing is processed.
      throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }
    @SuppressWarnings("unchecked") final Map<String, Object> eciMessageMap = (Map<String, Object>)payload;
    // Set the ECI message ID from the Mule message's unique ID.
    EciMessageMutator.setEciMessageId(eciMessageMap, message.getUniqueId());

    // Here's where we do the ECI map processing work.
    List<IBusEvent> eventList = _eciMessageProcessor.processMap(eciMessageMap);
    // Preserve the payload as an outbound property.
    message.setOutboundProperty(MESSAGEPROPERTY_ECIMESSAGE, payload);
    // Pass the transaction success future along; it succeeds right away when there are no events.
    SimpleFuture<Boolean> processSuccess = (SimpleFuture<Boolean>) message.getInboundProperty("txSuccess");
    // If the property is absent, nothing is completed or forwarded.
    if (processSuccess != null) {
      // With no events, nothing later in the flow would complete the future, so it is marked
      // successful here. Otherwise it is left open for the event side.
      if (eventList == null || eventList.isEmpty()) {
        processSuccess.setValue(true);
      }
      message.setOutboundProperty("txSuccess", processSuccess);
    }
    return eventList;
  }

  /*
   * Deterministic but unweighted search. Stops at the first match.
   */
  private static boolean containsEvent(String inEventType, List<IBusEvent> inEvents) {
    for (IBusEvent event : inEvents) {
      if (event.getEventType().equals(inEventType)) {
        return true;
      }
    }
    return false;
  }

  private static final Logger LOGGER = Logger.getLogger(EciWorkerFlowComponent.class);

  // Created by the constructor: the processor for the message maps.
  @NotNull
  private final IJmsMessageProcessor<List<IBusEvent>, String, Object> _eciMessageProcessor;
}
