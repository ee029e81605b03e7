/*
 * Handles rehandle-request bus events: it reads the blocking unit id and the target
 * work-instruction key from the event and asks the control business facade, looked up from
 * PortalApplicationContext, to create a rehandle work instruction. Events of any other type are
 * logged as errors and dropped, and the facade reports its outcome through the caller's message
 * collector. process itself publishes nothing. The private publish helper sends events through the
 * injected event bus client, or through the "eventBusPublisher" bean when none was injected.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.util.FlowLogger;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Process Search For Rehandle requests.
 */
public class RehandleRequestEventBusProcessor extends BaseEciEventBusProcessor {

    @Override
    public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
        // The type is compared with the enum's name. A mismatch only logs and returns, so it adds
        // nothing to the collector and throws nothing.
        if (!BusEventTypeEnum.ECI_REHANDLE_REQUEST.getName().equals(inEvent.getEventType())) {
            LOGGER.error("unexpected type of event: " + inEvent.getEventType() + ", ignoring");
            return;
        }

        // Records the hop from the event bus to this handler in the flow log, keyed by the event
        // id.
        FLOW_LOGGER.log(this.getClass().getSimpleName(), inEvent.getEventId(), String.format("%s(%s)", inEvent.getEventType(), inEvent.getEntityPrimaryKey()),
                FLOWLOG_ACTOR_EVENT_BUS, FLOWLOG_ACTOR_REFINEMENT_REQ_EVENT_HANDLER);

        // Each field is cast to its expected type, so a field holding a different type makes
        // process throw ClassCastException before the facade is called.
        Serializable adapterId = (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID);
        Date timeRefinementRequested = (Date) inEvent.getFieldValue(EciBizMetafield.ECI_COMMANDS_CREATED_TIME);
        String blockingUnitId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
        Long rehandleTargetWiGkey = (Long) inEvent.getFieldValue(EciBizMetafield.ECI_WI1_GKEY);

        // The facade is looked up on every event instead of being cached, so a stubbed
        // PortalApplicationContext takes effect at once.
        IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");

        // The facade's return value is ignored; success or failure reaches the caller only through
        // inOutMessageCollector.
        controlBizFacade.createRehandleWi(inEvent.getUserContext(), inOutMessageCollector, blockingUnitId, rehandleTargetWiGkey);
    }

    /**
     * Passing null restores the fallback to the "eventBusPublisher" bean in publish.
     */
    public void setEventBusClient(@Nullable IEventBusClient inEventBusClient) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("setEventBusClient(%s)", inEventBusClient));
        }

        _eventBusClient = inEventBusClient;
    }

    private void publish(@NotNull IBusEvent inEvent) {
        IEventBusClient eventBusClient;

        // The bean lookup happens on each publish call when no client was injected.
        if (_eventBusClient == null) {
            eventBusClient = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
        } else {
            eventBusClient = _eventBusClient;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("publishing(%s)", inEvent));
        }

        FLOW_LOGGER.log(this.getClass().getSimpleName(), inEvent.getEventId(), String.format("%s(%s)", inEvent.getEventType(), inEvent.getEntityPrimaryKey()),
                FLOWLOG_ACTOR_REFINEMENT_REQ_EVENT_HANDLER);
        // Publishes with no properties and the shared RESPONSE_HANDLER, which logs responses
        // through this class's logger.
        eventBusClient.publish(inEvent, null, RESPONSE_HANDLER);
    }

    private static final Logger LOGGER = Logger.getLogger(RehandleRequestEventBusProcessor.class);

    private static final IEventBusBaseResponseHandler RESPONSE_HANDLER = new LoggingEventBusResponseHandler(LOGGER);
    private static final String FLOWLOG_ACTOR_EVENT_BUS = "eventBus";
    private static final String FLOWLOG_ACTOR_REFINEMENT_REQ_EVENT_HANDLER = "rehandleRequestEventHandler";
    private static final FlowLogger FLOW_LOGGER = new FlowLogger();

    /**
     * Stays null until setEventBusClient is called.
     */
    private IEventBusClient _eventBusClient;
}
