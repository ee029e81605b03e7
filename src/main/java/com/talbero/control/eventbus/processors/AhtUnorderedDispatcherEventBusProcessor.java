/*
 * Handles an unordered AHT command event for a CHE by finding the AHT_UNORDERED work assignment
 * that matches the command identifier, or dispatching a new one when none exists and no other
 * unordered one is active for that CHE. It then builds one attribute map from the event: adapter
 * id, WA gkey, UFV gkeys resolved from the unit ids, unit references, and origin and actual
 * positions with their lift and set times. Depending on the reported status, it republishes that
 * map as lifted, completed or aborted bus events. Every received and published event is also
 * written to the flow log.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.util.FlowLogger;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processor for unordered AHT command events (completed, accepted, aborted) that are reported for a CHE
 * without an existing WorkAssignment.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AhtUnorderedDispatcherEventBusProcessor extends BaseEciEventBusProcessor {

    private static final Logger LOGGER = Logger.getLogger(AhtUnorderedDispatcherEventBusProcessor.class);
    // One handler built on this class's logger is reused for every publish made by publish.
    private static final IEventBusResponseHandler RESPONSE_HANDLER = new LoggingEventBusResponseHandler(LOGGER);
    private static final FlowLogger FLOW_LOGGER = new FlowLogger();
    // Actor names for the flow log: the event bus is the sender on receipt, and this handler is
    // the source on each publish.
    private static final String FLOWLOG_ACTOR_AHT_EVENT_HANDLER = "ahtEventHandler";
    private static final String FLOWLOG_ACTOR_EVENT_BUS = "eventBus";

    /**
     * Finds or dispatches a WorkAssignment with move purpose AHT_UNORDERED for the CHE of the event and publishes
     * the lifted, completed or aborted events for it.
     *
     * @param inEvent the unordered command event
     * @param inProperties event properties
     * @param inOutMessageCollector collects processing errors
     */
    @Override
    public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
        // Records the receipt of the event, labelled with its type and entity primary key, as
        // passed from the event bus to this handler.
        FLOW_LOGGER.log(this.getClass().getSimpleName(), inEvent.getEventId(),
                        String.format("%s(%s)", inEvent.getEventType(), inEvent.getEntityPrimaryKey()), FLOWLOG_ACTOR_EVENT_BUS,
                        FLOWLOG_ACTOR_AHT_EVENT_HANDLER);

        Serializable cheGkey = (Serializable)inEvent.getFieldValue(ArgoField.CHE_GKEY);
        // The asserts run only when assertions are enabled. The later casts to String in the
        // lookup and to Long in dispatchUnorderedAssignment depend on these types.
        assert cheGkey instanceof Long;
        Serializable commandId = (Serializable)inEvent.getFieldValue(EciBizMetafield.ECI_COMMAND_IDENTIFIER);
        assert commandId instanceof String;
        Serializable cheShortName = (Serializable) inEvent.getFieldValue(ArgoField.CHE_SHORT_NAME);

        IControlBizFacade controlBizFacade = (IControlBizFacade)(PortalApplicationContext.getBean("controlBizFacade"));
        // A null result means no AHT_UNORDERED work assignment exists yet for this command
        // identifier on this CHE, which leads to the dispatch branch below.
        Serializable waGkey = controlBizFacade.findWorkAssignmentsByMovePurposeAndIdentifierForChe(inEvent.getUserContext(),
                inOutMessageCollector, WaMovePurposeEnum.AHT_UNORDERED, (String)commandId, cheGkey);

        // The values of this map are compared with the AHT_UNORDERED key in
        // hasCheUnorderedWaInProgress. It is used only when no WA was found for the command.
        Map<Serializable, Serializable> activeWas = controlBizFacade.findActiveWorkAssignmentsByMovePurposeForChe(inEvent.getUserContext(),
                inOutMessageCollector, cheGkey);
        if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("activeWas(%s) for cheGkey(%s)", activeWas, cheGkey));

        // A single map is shared by every publish below. In the abort branch the abort attributes
        // are added only after the possible lifted publish.
        Map<MetafieldId, Serializable> baseAttributes = new HashMap<>();
        baseAttributes.put(EciBizMetafield.ECI_ADAPTER_ID, (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));

        if (waGkey == null) {
            // if there is an active Unordered AHT WA, we cannot process this unordered command
            if (hasCheUnorderedWaInProgress(activeWas)) {
                // The conflict is reported through the inherited errorMessage, and nothing is
                // dispatched or published.
                errorMessage(String.format("cannot process unordered command for CHE(%s) with active WA and move purpose of AHT_UNORDERED; active WAs(%s)", cheShortName, activeWas.toString()), inOutMessageCollector);
                return;
            }

            waGkey = controlBizFacade.dispatchUnorderedAssignment(inEvent.getUserContext(), inOutMessageCollector, (Long)cheGkey, (String) commandId);

            // hasError covers the whole collector, so an error left by either earlier lookup also
            // stops processing here, even when a gkey was returned.
            if (inOutMessageCollector.hasError() || waGkey == null) {
                deliverSevereMessage(String.format("Error creating WorkAssignment for CHE GKEY: %s", cheGkey), inOutMessageCollector);
                return;
            } else {
                if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("Dispatched new WA(GKEY=%s) for Unordered AHT(GKEY=%s) command entry", waGkey, cheGkey));
            }
        }

        baseAttributes.put(ArgoField.WORKASSIGNMENT_GKEY, waGkey);

        List<String> unitIds = (List<String>)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_IDS);
        // Null ids are skipped, but a failed lookup still adds a null. For example, ids [A, null,
        // B] where B is not found give [gkeyA, null], which is size 2 against 3 ids, so the check
        // below fires because of the skipped null id.
        ArrayList<Long> ufvGkeys = new ArrayList<Long>(unitIds != null ? unitIds.size() : 0);
        if (unitIds != null) {
            for (String unitId : unitIds) {
                if (unitId != null) {
                    Long ufvGkey = findUfvGkeyByUnitId(inEvent.getUserContext(), unitId);
                    ufvGkeys.add(ufvGkey);
                }
            }
        }

        if (unitIds != null && !unitIds.isEmpty()) {
            if (ufvGkeys.isEmpty() || ufvGkeys.size() < unitIds.size()) {
                String logMsgFormat = "Unable to find correct number of UFVs for unitIds. unitIds: [%s], ufvGkeys: [%s]";
                String logMessage = String.format(logMsgFormat, unitIds, ufvGkeys);
                LogUtils.forceLogAtDebug(LOGGER, logMessage);
            }
        } else {
            // When no unit ids are present, an empty UFV list is still put into the attributes,
            // and publishing continues.
            LOGGER.warn("properties did not contain any unitId for workAssignment: " + waGkey);
        }
        // The list instance is the one built here, not the event's own list.
        baseAttributes.put(EciBizMetafield.ECI_UFV_GKEYS, ufvGkeys);

        List<String> unitReferences = (List<String> )inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCES);
        if (unitReferences != null) {
            baseAttributes.put(EciBizMetafield.ECI_UNIT_REFERENCES, new ArrayList<>(unitReferences));
        }

        // A non-null origin list adds the lift time and drives the lifted publish. A non-null
        // actual list adds the set time and drives the completed publish.
        ArrayList<EciPosition> eciPosOriginList = (ArrayList<EciPosition> )inEvent.getFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITIONS);
        ArrayList<EciPosition> eciPosActualList = (ArrayList<EciPosition> )inEvent.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS);

        if (eciPosOriginList != null) {
            baseAttributes.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITIONS, eciPosOriginList);
            baseAttributes.put(EciBizMetafield.ECI_LIFT_TIME, (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_LIFT_TIME));
        }

        if (eciPosActualList != null)
        {
            baseAttributes.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS, eciPosActualList);
            baseAttributes.put(EciBizMetafield.ECI_SET_TIME, (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_SET_TIME));
        }

        WaStatusEnum unorderedCommandStatus = (WaStatusEnum)inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        // COMPLETED and ACCEPTED are treated alike: a lifted event is published if origin
        // positions exist, then a completed event if actual positions exist. Either, both or
        // neither may be sent. Any status other than these and ABORTED publishes nothing, though a
        // WA may already have been dispatched.
        if (WaStatusEnum.COMPLETED.equals(unorderedCommandStatus) || WaStatusEnum.ACCEPTED.equals(unorderedCommandStatus)) {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Handling a completed unordered AHT command");
            if (eciPosOriginList != null) {
                publish(inEvent.getUserContext(), BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, baseAttributes);
            }
            if (eciPosActualList != null) {
                publish(inEvent.getUserContext(), BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, baseAttributes);
            }
        } else if (WaStatusEnum.ABORTED.equals(unorderedCommandStatus)) {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Handling a aborted unordered ASH command");

            // The lift time is read from the event itself, so it counts even when no origin list
            // put it into the attributes. Only the first origin position's type is checked, which
            // requires a non-empty list whenever the lift time is null.
            Date liftTime = (Date) inEvent.getFieldValue(EciBizMetafield.ECI_LIFT_TIME);

            // An abort carrying a lift time or an AHT origin position is first published as lifted
            if (liftTime != null ||
                (eciPosOriginList != null && EciPosType.AHT.equals(eciPosOriginList.get(0).getEciPosType()))) {
                publish(inEvent.getUserContext(), BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, baseAttributes);
            }

            // All three abort keys are added even when their event values are null.
            baseAttributes.putAll(getAbortAttributes(inEvent));

            // Every abort publishes an aborted event, whether or not a lifted event went out just
            // before.
            publish(inEvent.getUserContext(), BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, baseAttributes);
        }
    }

    // Copies the problem code, problem detail and abort type from any ValueSource into a new map,
    // keeping null values as entries.
    @NotNull
    private static Map<MetafieldId, Serializable> getAbortAttributes(@NotNull ValueSource inEvent) {
        Serializable problemCode = (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_CODE);
        Serializable problemDesc = (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL);
        Serializable abortType = (Serializable) inEvent.getFieldValue(EciBizMetafield.ECI_ABORT_TYPE);

        Map<MetafieldId, Serializable> abortAttributes = new HashMap<MetafieldId, Serializable>(3);
        abortAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, problemCode);
        abortAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, problemDesc);
        abortAttributes.put(EciBizMetafield.ECI_ABORT_TYPE, abortType);
        return abortAttributes;
    }

    // Logs at error level and adds a SEVERE message under ECI_PROCESSING_ERROR, passing the text
    // both as the message and as its only parameter. It is used when dispatching a work assignment
    // fails.
    private static void deliverSevereMessage(@NotNull String inErrorMessage, @NotNull MessageCollector inOutMessageCollector) {
        LOGGER.error(inErrorMessage);
        inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR, inErrorMessage,
            new Object[]{inErrorMessage});
    }

    private static boolean hasCheUnorderedWaInProgress(@NotNull Map<Serializable, Serializable> inActiveWas) {
        // The check relies on the map's values being move purpose keys, compared with equals
        // through contains.
        return inActiveWas.values().contains(WaMovePurposeEnum.AHT_UNORDERED.getKey());
    }

    // Wraps the attributes in a WorkAssignment event whose primary key is the WORKASSIGNMENT_GKEY
    // attribute. It logs the event to the flow log with this handler as actor, then sends it
    // through the eventBusPublisher bean, which is fetched on each call.
    private void publish(@NotNull UserContext inUserContext, @NotNull BusEventTypeEnum inEventType, @NotNull Map<MetafieldId,Serializable> inAttributes) {
        IEventBusClient client = (IEventBusClient)(PortalApplicationContext.getBean("eventBusPublisher"));
        IBusEvent event = new BaseBusEvent(inUserContext, inEventType.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, inAttributes);
        LOGGER.debug("publishing: " + event);
        IEventBusResponseHandler responseHandler;
        responseHandler = RESPONSE_HANDLER;

        FLOW_LOGGER.log(this.getClass().getSimpleName(), event.getEventId(),
                        String.format("%s(%s)", event.getEventType(), event.getEntityPrimaryKey()), FLOWLOG_ACTOR_AHT_EVENT_HANDLER);

        client.publish(event, null, responseHandler);
    }

    // Resolves one unit id in its own transaction and returns null when it cannot. That happens if
    // the unitFinder bean is absent or the finder throws a BizViolation, which is logged only at
    // debug level.
    @Nullable
    private static Long findUfvGkeyByUnitId(@NotNull UserContext inUserContext, @Nullable final String inUnitId) {
        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                UnitFinder unitFinder = (UnitFinder)Roastery.getBean("unitFinder");
                if (unitFinder != null) {
                    try {
                        SearchResults result = unitFinder.findUfvByDigits(inUnitId, true, true);
                        Long ufvGkey = (Long)result.getFoundPrimaryKey();
                        setResult(ufvGkey);
                    } catch (BizViolation inBizViolation) {
                        if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("can't find UFV for (%s), reason(%s)", inUnitId, inBizViolation));
                    }
                }
            }
        };
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);

        // Errors collected by the template are logged at info level and are not passed to the
        // caller's collector.
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        if (messageCollector.hasError()) {
            LOGGER.info(messageCollector.toLoggableString(inUserContext));
        }

        // The result stays null when setResult was never reached.
        return (Long)persistenceCallback.getResult();
    }
}
