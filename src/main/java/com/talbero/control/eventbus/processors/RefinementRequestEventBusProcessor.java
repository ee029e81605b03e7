/*
 * Answers refinement requests arriving on the event bus. process ignores any event type other than
 * ECI_REFINEMENT_REQUEST. It reads the adapter, command and two work-instruction keys from the
 * event, asks the control facade to refine the work instructions, then publishes an
 * ECI_REFINEMENT_REQUEST_RESPONSE event carrying those identifiers and the result. publish sends
 * through the client given to setEventBusClient, or looks up the eventBusPublisher bean when none
 * is set. Flow log entries mark both receipt and publication with the same "type(key)" label
 * format.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.util.FlowLogger;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processes ECI refinement request events and publishes the refinement result as a response event.
 *
 */
public class RefinementRequestEventBusProcessor extends BaseEciEventBusProcessor {

  private static final String FLOWLOG_ACTOR_EVENT_BUS = "eventBus";
  private static final String FLOWLOG_ACTOR_REFINEMENT_REQ_EVENT_HANDLER = "refinementRequestEventHandler";

  @Override
  public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
    // Events of other types return at once, with nothing logged or published.
    if (!BusEventTypeEnum.ECI_REFINEMENT_REQUEST.getName().equals(inEvent.getEventType())) {
      return;
    }

    FLOW_LOGGER.log(getClass().getSimpleName(), inEvent.getEventId(), String.format("%s(%s)", inEvent.getEventType(), inEvent.getEntityPrimaryKey()), FLOWLOG_ACTOR_EVENT_BUS, FLOWLOG_ACTOR_REFINEMENT_REQ_EVENT_HANDLER);

    Serializable adapterId = (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID);
    Date timeRefinementRequested = (Date) inEvent.getFieldValue(EciBizMetafield.ECI_COMMANDS_CREATED_TIME);
    Serializable ecsRequestId = (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_COMMAND_IDENTIFIER);
    // Both keys must be Long values when present; a missing field stays null and is passed as null
    // to the facade and into the response.
    Long wi1Gkey = (Long) inEvent.getFieldValue(EciBizMetafield.ECI_WI1_GKEY);
    Long wi2Gkey = (Long) inEvent.getFieldValue(EciBizMetafield.ECI_WI2_GKEY);

    IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
    // The facade reports problems into the caller's collector. Its Boolean result is sent back as
    // ECI_REQUEST_RESULT whether it is true, false or null.
    Boolean refinementSucceeded = controlBizFacade.refineWis(inEvent.getUserContext(), inOutMessageCollector, wi1Gkey, wi2Gkey);

    // Capacity 6 matches the six entries. WI_GKEY and ECI_WI1_GKEY both hold wi1Gkey because
    // WI_GKEY is the primary-key field of the response event.
    Map<MetafieldId, Serializable> attributes =
        new MapBuilder<MetafieldId, Serializable>(6).put(MovesField.WI_GKEY, wi1Gkey)
          .put(EciBizMetafield.ECI_ADAPTER_ID, adapterId)
          .put(EciBizMetafield.ECI_COMMAND_IDENTIFIER, ecsRequestId)
          .put(EciBizMetafield.ECI_WI1_GKEY, wi1Gkey)
          .put(EciBizMetafield.ECI_WI2_GKEY, wi2Gkey)
          .put(EciBizMetafield.ECI_REQUEST_RESULT, refinementSucceeded)
          .getMap();

    // The response keeps the request's user context and names WorkInstruction with WI_GKEY as its
    // primary-key field.
    IBusEvent event = new BaseBusEvent(inEvent.getUserContext(), BusEventTypeEnum.ECI_REFINEMENT_REQUEST_RESPONSE.getKey(), "WorkInstruction", MovesField.WI_GKEY, attributes);
    publish(event);
  }

  public void setEventBusClient(@Nullable IEventBusClient inEventBusClient) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("setEventBusClient(%s)", inEventBusClient));
    }
    _eventBusClient = inEventBusClient;
  }

  private void publish(@NotNull IBusEvent inEvent) {
    IEventBusClient client;
    // While no client is injected, the bean is looked up on each publish, so a client set later is
    // used from the next response on.
    if (_eventBusClient == null) {
      client = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
    } else {
      client = _eventBusClient;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("publishing(%s)", inEvent));
    }
    FLOW_LOGGER.log(getClass().getSimpleName(), inEvent.getEventId(), String.format("%s(%s)", inEvent.getEventType(), inEvent.getEntityPrimaryKey()), FLOWLOG_ACTOR_REFINEMENT_REQ_EVENT_HANDLER);
    client.publish(inEvent, null, RESPONSE_HANDLER);
  }

  private static final Logger LOGGER = Logger.getLogger(RefinementRequestEventBusProcessor.class);

  /**
   * Publish outcomes go to this handler, built with this class's logger; process neither waits for
   * nor inspects them.
   */
  private static final IEventBusBaseResponseHandler RESPONSE_HANDLER = new LoggingEventBusResponseHandler(LOGGER);

  private static final FlowLogger FLOW_LOGGER = new FlowLogger();

  private IEventBusClient _eventBusClient;

}
