/*
 * Handles an unordered ASC command event from the event bus. It finds or dispatches the
 * ASC_UNORDERED work assignment for the CHE and the command identifier, then republishes the
 * command's outcome as work-assignment bus events. process reads the CHE, command and container
 * position fields from the incoming event and resolves the work-assignment key through the control
 * biz facade. It then gathers the fields to forward into one attribute map and picks which events
 * to send from the work-assignment status carried by the event. Each outgoing event goes through
 * publish, which shares the static logger, response handler and flow logger with process.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.util.FlowLogger;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.lang.String.format;

@SuppressWarnings("unused")
public class AscUnorderedDispatcherEventBusProcessor extends BaseEciEventBusProcessor {

    /**
     * Returns early without publishing when another unordered WA is already active for the CHE or
     * a new WA cannot be dispatched. A status other than COMPLETED, ACCEPTED or ABORTED also
     * publishes nothing, even though a WA may already have been dispatched by then.
     */
    public void process(@NotNull final IBusEvent inEvent, @Nullable final Map inProperties,
                        @NotNull final MessageCollector inOutMessageCollector) {

        FLOW_LOGGER.log(getClass().getSimpleName(), inEvent.getEventId(), format("%s(%s)", inEvent.getEventType(), inEvent.getEntityPrimaryKey()),
                               FLOWLOG_ACTOR_EVENT_BUS, FLOWLOG_ACTOR_ASC_EVENT_HANDLER);

        final Serializable cheGkey = (Serializable)inEvent.getFieldValue(ArgoField.CHE_GKEY);
        // These asserts only run when assertions are enabled; the later casts to Long and String
        // still depend on these types and throw ClassCastException otherwise.
        assert (cheGkey instanceof Long);
        final Serializable commandId = (Serializable)inEvent.getFieldValue(EciBizMetafield.ECI_COMMAND_IDENTIFIER);
        assert (commandId instanceof String);
        final Serializable cheShortName = (Serializable)inEvent.getFieldValue(ArgoField.CHE_SHORT_NAME);

        IControlBizFacade controlBizFacade = getControlBizFacade();
        final EciPosition eciPosOrigin = (EciPosition)inEvent.getFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION);
        final EciPosition eciPosActual = (EciPosition)inEvent.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
        final String ctr1Id = (String)inEvent.getFieldValue(EciBizMetafield.ECI_CTR1_ID);
        final EciPosition ctr1OriginPos = (EciPosition)inEvent.getFieldValue(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION);
        final EciPosition ctr1ActualPos = (EciPosition)inEvent.getFieldValue(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION);
        final String ctr2Id = (String)inEvent.getFieldValue(EciBizMetafield.ECI_CTR2_ID);
        final EciPosition ctr2OriginPos = (EciPosition)inEvent.getFieldValue(EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION);
        final EciPosition ctr2ActualPos = (EciPosition)inEvent.getFieldValue(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION);
        // Look up an existing unordered WA for this command; a new one is dispatched below if none exists.
        Serializable waGkey = controlBizFacade.findWorkAssignmentsByMovePurposeAndIdentifierForChe(
                inEvent.getUserContext(),
                inOutMessageCollector, WaMovePurposeEnum.ASC_UNORDERED, (String)commandId, cheGkey);
        // hasCheUnorderedWaInProgress compares the values of this map against move-purpose keys,
        // so an active ASC_UNORDERED WA is found even when its identifier differs from this
        // command's.
        Map<Serializable, Serializable> activeWas = controlBizFacade.findActiveWorkAssignmentsByMovePurposeForChe(
                inEvent.getUserContext(), inOutMessageCollector, cheGkey);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(format("activeWas(%s) for cheGkey(%s)", activeWas, cheGkey));
        }

        Map<MetafieldId, Serializable> baseAttributes = new HashMap<MetafieldId, Serializable>();
        baseAttributes.put(EciBizMetafield.ECI_ADAPTER_ID, (Serializable)inEvent.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));

        // No WA matches this command identifier yet; a new one is dispatched only when the CHE has
        // no other active unordered WA, so this method never adds a second unordered WA beside an
        // active one.
        if (waGkey == null) {
            if (hasCheUnorderedWaInProgress(activeWas)) {
                errorMessage(format("cannot process unordered command for CHE(%s) with active WA and move purpose of ASC_UNORDERED; active WAs(%s)", cheShortName, activeWas.toString()), inOutMessageCollector);
                return;
            }
            waGkey = controlBizFacade.dispatchUnorderedAssignment(
                      inEvent.getUserContext(), inOutMessageCollector, (Long)cheGkey, (String)commandId);
            // Either an error in the collector or a null key stops processing, because every event
            // published below is keyed by the WA gkey.
            if (inOutMessageCollector.hasError() || waGkey == null) {
                errorMessage(format("Error creating WorkAssignment for CHE GKEY: %s", cheGkey), inOutMessageCollector);
                return;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(format("Dispatched new WA(GKEY=%s) for Unordered ASC(GKEY=%s) command entry", waGkey, cheGkey));
            }
        }
        baseAttributes.put(ArgoField.WORKASSIGNMENT_GKEY, waGkey);
        baseAttributes.put(EciBizMetafield.ECI_CTR1_ID, ctr1Id);
        baseAttributes.put(EciBizMetafield.ECI_CTR2_ID, ctr2Id);
        // The origin block is guarded by container 1's origin position but also copies the CHE and
        // container 2 origins, which may be null; the actual block below works the same way with
        // the set time.
        if (ctr1OriginPos != null) {
            baseAttributes.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, eciPosOrigin);
            baseAttributes.put(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION, ctr1OriginPos);
            baseAttributes.put(EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION, ctr2OriginPos);
            baseAttributes.put(EciBizMetafield.ECI_LIFT_TIME, (Serializable)inEvent.getFieldValue(EciBizMetafield.ECI_LIFT_TIME));
        }
        if (ctr1ActualPos != null) {
            baseAttributes.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, eciPosActual);
            baseAttributes.put(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, ctr1ActualPos);
            baseAttributes.put(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION, ctr2ActualPos);
            baseAttributes.put(EciBizMetafield.ECI_SET_TIME, (Serializable)inEvent.getFieldValue(EciBizMetafield.ECI_SET_TIME));
        }

        // ACCEPTED is handled like COMPLETED. For example, a COMPLETED status with both CHE
        // positions set publishes LIFTED, LANDED and ORDER_COMPLETED in that order; with only the
        // origin set, only LIFTED is sent.
        WaStatusEnum unorderedCommandStatus = (WaStatusEnum)inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        if (WaStatusEnum.COMPLETED.equals(unorderedCommandStatus)
                    || WaStatusEnum.ACCEPTED.equals(unorderedCommandStatus)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Handling a completed unordered ASC command");
            }
            // publish lift/land updates for the known positions
            if (eciPosOrigin != null) {
                publish(inEvent.getUserContext(), BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, baseAttributes);
            }
            if (eciPosActual != null) {
                publish(inEvent.getUserContext(), BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, baseAttributes);
                publish(inEvent.getUserContext(), BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, baseAttributes);
            }
        }
        else if (WaStatusEnum.ABORTED.equals(unorderedCommandStatus)) {
            // publish the lift if it happened, then the abort with its problem details
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Handling an aborted unordered ASC command");
            }
            Date liftTime = (Date)inEvent.getFieldValue(EciBizMetafield.ECI_LIFT_TIME);
            // An abort reports a lift when a lift time was recorded or the CHE origin is on the
            // ASC spreader; an abort with neither publishes only ORDER_ABORTED.
            if (liftTime != null
                        || (eciPosOrigin != null && EciPosType.ASCSPREADER.equals(eciPosOrigin.getEciPosType()))) {
                publish(inEvent.getUserContext(), BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, baseAttributes);
            }
            // The problem code, detail and abort type are added to the shared map after the lift
            // publish, so the abort event carries them.
            baseAttributes.putAll(AscUnorderedDispatcherEventBusProcessor.getAbortAttributes(inEvent));
            publish(inEvent.getUserContext(), BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, baseAttributes);
        }
    }

    /**
     * Looks up the facade bean by name from the portal application context on every call instead
     * of caching it.
     */
    IControlBizFacade getControlBizFacade() {
        return ((IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade"));
    }

    @NotNull
    private static Map<MetafieldId, Serializable> getAbortAttributes(@NotNull final ValueSource inEvent) {
        Serializable problemCode = (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_CODE);
        Serializable problemDesc = (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL);
        Serializable abortType = (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_ABORT_TYPE);
        Map<MetafieldId, Serializable> abortAttributes = new HashMap<MetafieldId, Serializable>(3);
        abortAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, problemCode);
        abortAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, problemDesc);
        abortAttributes.put(EciBizMetafield.ECI_ABORT_TYPE, abortType);
        return abortAttributes;
    }

    /**
     * Only the map's values are searched, for the ASC_UNORDERED key; an empty map gives false.
     */
    private static boolean hasCheUnorderedWaInProgress(@NotNull Map<Serializable, Serializable> inActiveWas) {
        return inActiveWas.values().contains(WaMovePurposeEnum.ASC_UNORDERED.getKey());
    }

    /**
     * Wraps the attributes in a WorkAssignment bus event whose primary key field is
     * WORKASSIGNMENT_GKEY, flow-logs it as sent by this handler, and publishes it with the shared
     * response handler; the publisher bean is looked up on every call.
     */
    void publish(@NotNull final UserContext inUserContext, @NotNull final BusEventTypeEnum inEventType, @NotNull final Map<MetafieldId, Serializable> inAttributes) {
        IEventBusClient client = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
        final IBusEvent event = new BaseBusEvent(inUserContext, inEventType.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, inAttributes);
        LOGGER.debug("publishing: " + event);
        IEventBusResponseHandler responseHandler = RESPONSE_HANDLER;
        FLOW_LOGGER.log(getClass().getSimpleName(), event.getEventId(), format("%s(%s)", event.getEventType(), event.getEntityPrimaryKey()),
                               FLOWLOG_ACTOR_ASC_EVENT_HANDLER);
        client.publish(event, null, responseHandler);
    }

    private static final Logger LOGGER = Logger.getLogger(AscUnorderedDispatcherEventBusProcessor.class);
    /**
     * One handler instance built on this class's logger, shared by every publish call.
     */
    private static final IEventBusResponseHandler RESPONSE_HANDLER = new LoggingEventBusResponseHandler(LOGGER);
    private static final FlowLogger FLOW_LOGGER = new FlowLogger();
    /**
     * Actor names written to the flow log: the bus hands events to ascEventHandler, which then
     * publishes its own events.
     */
    private static final String FLOWLOG_ACTOR_ASC_EVENT_HANDLER = "ascEventHandler";
    private static final String FLOWLOG_ACTOR_EVENT_BUS = "eventBus";

}
