/*
 * Turns a QCAS ECI message, delivered as a read-only field map, into bus events that the caller
 * publishes. processMap picks one of three paths from the ECIMESSAGETYPE entry: container position
 * updated, unit position updated, or, for every other value, unit captured or identified. Each
 * path copies message fields into an attribute map, adds the active QC work assignment and CHE
 * name found through the unit's EC events, and wraps the map in BaseBusEvent instances. The
 * captured path also reads the unit's QC_COMMANDS record over the ESB for a recorded weight and
 * current position. Database reads run inside PersistenceTemplate callbacks, and two static lookup
 * maps pick the captured event type depending on whether a work assignment was found.
 */
package com.talbero.control.esb;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processes messages received via MQ from ECI (QCAS+) queue; determines type of ECI event received and returns
 * corresponding Bus Events to eventbus for caller to publish.
 */
public class QcasEciJmsMessageProcessor implements IJmsMessageProcessor<List<IBusEvent>, Object, Object>
{
    /**
     * The single type reported by getSupportedTypes, naming the service flow this processor
     * handles.
     */
    public static final String PARAMETER_DESTINATION_SERVICE = "performQcasEciServiceFlowEndPoint";

    public static final String BEAN_ID = "qcasEciJmsMessageProcessor";

    /**
     * Dispatches on the ECIMESSAGETYPE entry using equals on the literal, so a missing (null) or
     * unrecognised type falls through to the unit-captured path. That path throws a BizViolation
     * when the service type does not map to an event. Each path returns its own collection, which
     * is copied into a fresh list.
     */
    @Override
    public List<IBusEvent> processMap(@NotNull Map<Object, Object> inReadOnlyMap) throws Exception
    {
        Object eciMessageType = inReadOnlyMap.get("ECIMESSAGETYPE");
        List<IBusEvent> events = new ArrayList<IBusEvent>();
        if ("qcas_container_pos_updated".equals(eciMessageType))
        {
            events.addAll(getBusEventsForContainerPosUpdatedRequest(inReadOnlyMap));
        }
        else if ("qcas_unit_position_updated".equals(eciMessageType))
        {
            events.addAll(getBusEventsForUnitPositionUpdatedRequest(inReadOnlyMap));
        }
        else
        {
            events.addAll(getBusEventsForUnitCapturedRequest(inReadOnlyMap));
        }
        return events;
    }

    /**
     * Returns a one-element immutable list, so callers cannot add types to it.
     */
    @Override
    public List<String> getSupportedTypes()
    {
        return Collections.singletonList(PARAMETER_DESTINATION_SERVICE);
    }


    /**
     * Resolves the captured event type first and fails before building any events. For example, a
     * CAS_SERVICE_TYPE of "ECISERVICE_TYPE_QCAS_CONTAINER_UPDATED" for a unit with an active QC
     * work assignment yields ECI_QC_CONTAINER_UPDATED. Any string missing from both lookup maps
     * yields null and the BizViolation below.
     */
    @NotNull
    private static Collection<IBusEvent> getBusEventsForUnitCapturedRequest(@NotNull Map<Object, Object>
                                                                                    inQcasEciUnitCapturedFieldMap)
            throws BizViolation
    {

        Object qcasUnitCapturedServiceType = inQcasEciUnitCapturedFieldMap.get(EciBizMetafield.CAS_SERVICE_TYPE);
        BusEventTypeEnum unitCapturedBusEventType = determineUnitCapturedBusEventType(qcasUnitCapturedServiceType,
                inQcasEciUnitCapturedFieldMap);

        if (unitCapturedBusEventType == null)
        {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
                    String.format("unrecognized QCAS unit captured service type(%s)", qcasUnitCapturedServiceType));
        }

        Collection<IBusEvent> unitCapturedBusEventsToReturn = new LinkedList<IBusEvent>();
        loadContainerIdentifiedOrCapturedServiceBusEvents(unitCapturedBusEventsToReturn, inQcasEciUnitCapturedFieldMap,
                unitCapturedBusEventType);
        return unitCapturedBusEventsToReturn;
    }

    /**
     * Builds the captured or identified event, plus an order-completed event in one case. The unit
     * reference and user context are always required, and an identified event also requires a
     * String unit id. Weight comes from QC_COMMANDS when recorded there, otherwise from CAS.
     * Position comes from QC_COMMANDS, otherwise from the latest EC event of the unit's QC move.
     */
    private static void loadContainerIdentifiedOrCapturedServiceBusEvents(
            @NotNull Collection<IBusEvent> inOutBusEvents, @NotNull Map<Object, Object> inEciFieldMap,
            @NotNull BusEventTypeEnum inBusEventType) throws BizViolation
    {
        Object unitReference = inEciFieldMap.get(EciBizMetafield.ECI_UNIT_REFERENCE);
        Object transactionId = inEciFieldMap.get(EciBizMetafield.ECI_TRANSACTION_ID);
        Object unitId = inEciFieldMap.get(EciBizMetafield.ECI_UNIT_ID);
        Object userContext = inEciFieldMap.get(EciBizMetafield.ECI_USER_CONTEXT);
        Object measuredWeight = inEciFieldMap.get(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
        // CAS seems to send measured weight as a string so check for that & convert
        if (measuredWeight instanceof String && StringUtils.isNotEmpty((String)measuredWeight))
        {
            // measured weight may arrive as the string "null" rather than just null
            if ("null".equalsIgnoreCase((String)measuredWeight))
                measuredWeight = null;
            else
                measuredWeight = Double.valueOf((String)measuredWeight);
        }

        // The checks only set a flag, so one BizViolation covers every missing or wrongly typed
        // field. The casts further down depend on these instanceof tests having passed.
        boolean procError = false;
        if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.equals(inBusEventType) && !(unitId instanceof String))
        {
            procError = true;
        }

        if (!(unitReference instanceof String) || !(userContext instanceof UserContext))
        {
            procError = true;
        }
        if (procError)
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "required parameter(s) missing " +
                    "or incompatible");

        // The QC id from the message is used only as the fallback CHE name when no active QC work
        // assignment is found.
        String qcId = (String) inEciFieldMap.get(ArgoField.CHE_SHORT_NAME);

        if (LOGGER.isInfoEnabled())
            LOGGER.info("image captured or unit identified, QcId: " + qcId + ", UnitRef: " + unitReference +
                    ", UnitId: " + unitId);

        // Both the bus event and the optional order-completed event are built from this same map
        // instance.
        Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(16);
        loadWaAndCheNameAttributesFromN4(attributes, (UserContext) userContext, (String) unitReference, qcId);
        attributes.put(EciBizMetafield.ECI_UNIT_REFERENCE, (String) unitReference);
        // The transaction id is stored even when it is null, whereas the unit id is stored only
        // when present.
        attributes.put(EciBizMetafield.ECI_TRANSACTION_ID, (String) transactionId);
        if (unitId != null)
        {
            attributes.put(EciBizMetafield.ECI_UNIT_ID, (String) unitId);
        }

        // check QC_COMMANDS table for last/current recorded weight (and other info) for this unit
        Map qcCommandRecord = getQcCommandForUnitRef((String) unitReference, (UserContext) userContext);
        // A recorded weight takes precedence. With a CAS string "23800" and QCCOM_MEASUREDWEIGHTKG
        // 24000, the attribute becomes 24000.0 and a warning is logged. With no record and CAS
        // "23800", it becomes 23800.0.
        Double recordedWeight = getRecordedWeight(qcCommandRecord);
        boolean hasRecordedWeight = recordedWeight != null;

        // The Number cast on the CAS weight is reached only when there is no recorded weight, and
        // only then does the outer condition guarantee a Number.
        if (measuredWeight instanceof Number || hasRecordedWeight)
        {
            if (hasRecordedWeight)
            {
                LOGGER.warn(String.format("found recorded weight(%s kg) in QC_COMMANDS for unit ref(%s); "
                        + "using that instead of the CAS weight (%s kg)", recordedWeight, unitReference,
                    measuredWeight));
            }

            attributes.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG,
                hasRecordedWeight ? recordedWeight : Double.valueOf(((Number) measuredWeight).doubleValue()));
        }

        // One-element arrays let the anonymous callback below write results that stay visible
        // after it returns, because captured locals must be effectively final.
        final EciPosition[] currentEciPosition = new EciPosition[1];
        final boolean[] needToGenerateEciOrderCompletedEvent = {false};


        // put current ECI position in attributes; fall back to the latest EC event position if QC_COMMANDS has none
        currentEciPosition[0] = getCurrentPosition((UserContext) userContext, qcCommandRecord);
        // The order-completed flag can only become true in this fallback branch. A position taken
        // from QC_COMMANDS never produces the extra event.
        if (currentEciPosition[0] == null)
        {
            PersistenceTemplate pt = new PersistenceTemplate((UserContext) userContext);
            MessageCollector mc = pt.invoke(new CarinaPersistenceCallback()
            {
                @Override
                protected void doInTransaction()
                {
                    IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
                    // Finds the work assignment of the unit's QC move through its EC events, then
                    // the latest EC event position for it with "QCPL".
                    WorkAssignment workAssignment = controlFinder.findWaFromEcEvents((String) unitReference,
                                                                                     WaMovePurposeEnum.QC_MOVE);
                    if (workAssignment != null) {
                        currentEciPosition[0] = controlFinder.findLatestEcEventPosition(workAssignment, "QCPL");
                    }
                    if (currentEciPosition[0] != null)
                    {
                        EciPosType eciPosType = currentEciPosition[0].getEciPosType();
                        // Ignore the order completion event while the unit is on the QC platform or spreader.
                        if (EciPosType.QCPLATFORM != eciPosType && EciPosType.QCSPREADER != eciPosType)
                        {
                            needToGenerateEciOrderCompletedEvent[0] = true;
                        }
                    }
                }
            });
            // A failed lookup is only logged. The position stays null, so the event is still
            // emitted without ECI_UNIT_CURRENT_POSITION.
            if (mc.hasError())
            {
                LOGGER.error("Could not find latest EC event position for " + unitId);
            }
        }
        if (currentEciPosition[0] != null)
        {
            attributes.put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, currentEciPosition[0]);
        }

        // The event names WorkAssignment and WORKASSIGNMENT_GKEY as its entity class and key
        // field. The gkey value itself is in attributes only when loadWaAndCheNameAttributesFromN4
        // found an active QC assignment.
        BaseBusEvent unitCapturedEvent = new BaseBusEvent(
                (UserContext) userContext,
                inBusEventType.getKey(),
                WorkAssignment.class.getSimpleName(), ArgoField.WORKASSIGNMENT_GKEY,
                attributes);
        inOutBusEvents.add(unitCapturedEvent);

        // Generating move complete event only when the unit is off the QC platform and spreader.
        if (needToGenerateEciOrderCompletedEvent[0])
        {
            IBusEvent qcMoveCompletedServiceBusEvent = new BaseBusEvent((UserContext) userContext,
                                                                        BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getKey(),
                                                                        WorkAssignment.class.getSimpleName(),
                                                                        ArgoField.WORKASSIGNMENT_GKEY,
                                                                        attributes);
            inOutBusEvents.add(qcMoveCompletedServiceBusEvent);
        }
    }

    /**
     * Builds an EciPosition from the record's QCCOM_CONTAINERCURRLOCATION value, converted with
     * String.valueOf and always sized BASIC20. It returns null when there is no record, no
     * location, or the construction reports an error, which is logged.
     */
    @Nullable
    private static EciPosition getCurrentPosition(@NotNull final UserContext inUserContext, @Nullable Map inQcCommandMap)
    {
        if (inQcCommandMap == null) return null;
        final Object currentPosValue = inQcCommandMap.get("QCCOM_CONTAINERCURRLOCATION");
        if (currentPosValue == null) return null;
        final String currentEciPos = String.valueOf(currentPosValue);
        PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        MessageCollector mc = pt .invoke(new CarinaPersistenceCallback()
        {
            @Override
            protected void doInTransaction()
            {
             // The EciPosition is constructed inside a transaction because its constructor takes
             // the user context.
             setResult(new EciPosition(inUserContext, currentEciPos, EquipBasicLengthEnum.BASIC20));
            }
        });
        if (mc.hasError())
        {
            LOGGER.error("Problem creating EciPosition: " + Arrays.toString(mc.getMessages().toArray()));
        }
        else
        {
            return (EciPosition) pt.getResult();
        }
        return null;
    }

    /**
     * Parses QCCOM_MEASUREDWEIGHTKG via toString, so numeric and string values both work. A value
     * such as "n/a" throws NumberFormatException to the caller.
     */
    @Nullable
    private static Double getRecordedWeight(@Nullable Map inQcCommandMap)
    {
        if (inQcCommandMap == null) return null;
        Object weight = inQcCommandMap.get("QCCOM_MEASUREDWEIGHTKG");
        if (weight == null) return null;
        return Double.parseDouble(weight.toString());
    }

    /**
     * Accepts only a List result holding exactly one record. Zero or several records return null
     * with a warning giving the count, and a non-List or null result returns null with a "could
     * not find" warning.
     */
    @Nullable
    private static Map getQcCommandForUnitRef(@NotNull String inUnitRef, UserContext inUserContext)
    {
        Object result = getQcCommandRecord(inUnitRef, inUserContext);

        if (result != null && result instanceof List)
        {
            List records = (List) result;
            if (records.size() != 1)
            {
                LOGGER.warn("unexpected number of QC_COMMANDS records (" + records.size() + ") received after query " +
                        "for unit reference " + inUnitRef);
                return null;
            }
            return (Map) records.get(0);
        }
        LOGGER.warn("could not find a QC_COMMAND for unit reference: " + inUnitRef);
        return null;
    }


    /**
     * An empty unit reference returns null without contacting the ESB. Otherwise the query result
     * is passed back unchanged, whatever its type.
     */
    @Nullable
    private static Object getQcCommandRecord(@NotNull String inUnitRef, UserContext inUserContext)
    {
        if (inUnitRef.isEmpty()) return null;

        final String MULE_QC_COMMAND_QUERY_ENDPOINT = "vm://selectQcCommandEntryByUnitRefQueryEndpoint";
        IEciClientPropertyReader eciClientPropertyReader = (IEciClientPropertyReader) PortalApplicationContext
                .getBean("eciClientPropertyReader");

        if (eciClientPropertyReader.isEciServiceEnabled()) {
            LOGGER.warn("Mule context is not enabled for adapter " +
                eciClientPropertyReader.getEnabledEciAdapterId(inUserContext));
            return null;
        }
        Object objResultOfQcCommandQuery = sendSynchronousNotificationToAutoDb(MULE_QC_COMMAND_QUERY_ENDPOINT, inUnitRef);
        if (objResultOfQcCommandQuery == null)
        {
            return null;
        }
        return objResultOfQcCommandQuery;
    }

    /**
     * Sends the payload synchronously through the esbClient bean under the CONTROL configuration.
     * The n4TxMode header is set to JOIN_JDBC, and the reply object is returned as is.
     */
    @Nullable
    private static Object sendSynchronousNotificationToAutoDb(@NotNull String inAutoDbMessageEndpoint,
                                                              @NotNull String inPayload)
    {
        IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        return esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, inAutoDbMessageEndpoint,
                inPayload, ImmutableMap.of("n4TxMode", "JOIN_JDBC"), -1);
    }


    /**
     * Runs its own work-assignment lookup, with no default CHE name, only to test whether a
     * WORKASSIGNMENT_GKEY was found. This picks the assigned map over the unassigned one. Both
     * maps share the same four keys, so a key missing from one is missing from both and null is
     * returned.
     */
    @Nullable
    private static BusEventTypeEnum determineUnitCapturedBusEventType(
            @NotNull Object inQcasServiceType, @NotNull Map<Object, Object> inEciFieldMap) throws BizViolation
    {
        UserContext userContext = (UserContext) inEciFieldMap.get(EciBizMetafield.ECI_USER_CONTEXT);
        String unitReference = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_REFERENCE);
        Map<MetafieldId, Serializable> attributes = new HashMap<>(32);
        loadWaAndCheNameAttributesFromN4(attributes, userContext, unitReference, null);

        assert (inQcasServiceType instanceof String);
        String qcasServiceType = (String) inQcasServiceType;

        if (attributes.get(ArgoField.WORKASSIGNMENT_GKEY) != null)
        {
            return QCASEVENT_BUSEVENT_MAPPER_ASSIGNED.get(qcasServiceType);
        }
        return QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED.get(qcasServiceType);

    }

    /**
     * Thin wrapper that collects the unit-position-updated events into a new list.
     */
    @NotNull
    private static Collection<IBusEvent> getBusEventsForUnitPositionUpdatedRequest(@NotNull Map<Object, Object>
                                                                                           inQcasEciUnitPositionUpdatedFieldMap)
            throws BizViolation
    {
        Collection<IBusEvent> unitPositionUpdateBusEventsToReturn = new LinkedList<IBusEvent>();
        loadUnitPositionUpdatedServiceBusEvents(unitPositionUpdateBusEventsToReturn,
                inQcasEciUnitPositionUpdatedFieldMap);
        return unitPositionUpdateBusEventsToReturn;
    }


    /**
     * Thin wrapper that collects the single container-position-updated event into a new list.
     */
    @NotNull
    private static Collection<IBusEvent> getBusEventsForContainerPosUpdatedRequest(@NotNull Map<Object, Object>
                                                                                           inQcasEciContainerPosUpdatedFieldMap)
            throws BizViolation
    {
        Collection<IBusEvent> containerPosUpdateBusEventsToReturn = new LinkedList<IBusEvent>();
        loadContainerPosUpdatedServiceBusEvents(containerPosUpdateBusEventsToReturn,
                inQcasEciContainerPosUpdatedFieldMap);
        return containerPosUpdateBusEventsToReturn;
    }

    /**
     * Emits a handled event carrying the new and, when supplied, previous ECI positions. It also
     * emits an order-completed event unless the new location type is the QC platform or spreader.
     * The same attributes map feeds both events.
     */
    private static void loadUnitPositionUpdatedServiceBusEvents(@NotNull Collection<IBusEvent> inOutBusEvents,
                                                                @NotNull Map<Object, Object> inEciFieldMap)
            throws BizViolation
    {
        if (LOGGER.isInfoEnabled())
            LOGGER.info(String.format("unit position updated(%s)", inEciFieldMap));

        Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(16);
        String unitReference = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_REFERENCE);
        attributes.put(EciBizMetafield.ECI_UNIT_REFERENCE, unitReference);
        UserContext userContext = (UserContext) inEciFieldMap.get(EciBizMetafield.ECI_USER_CONTEXT);
        String qcId = (String) inEciFieldMap.get(ArgoField.CHE_SHORT_NAME);
        loadWaAndCheNameAttributesFromN4(attributes, userContext, unitReference, qcId);

        Serializable unitId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_ID);
        if (unitId != null)
            attributes.put(EciBizMetafield.ECI_UNIT_ID, unitId);

        Serializable transactionId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_TRANSACTION_ID);
        if (transactionId != null)
            attributes.put(EciBizMetafield.ECI_TRANSACTION_ID, transactionId);

        // The lift mode is stored even when absent (null), since HashMap accepts null values.
        EciCraneLiftMode containerLiftMode = (EciCraneLiftMode) inEciFieldMap.get(EciBizMetafield
                                                                                          .ECI_CONTAINER_LIFT_MODE);
        attributes.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, containerLiftMode);


        String locType = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_LOC_TYPE);
        String location = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_LOCATION);
        String block = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_BLOCK);
        String row = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_ROW);
        String column = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_COLUMN);
        String tier = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_TIER);
        // An empty door direction makes an AHT position ("E") fall back to
        // DoorDirectionEnum.UNKNOWN.
        String doorDir = "";
        EciPosition eciPosition = getEciPosition(userContext, locType, location, block, row, column, tier, doorDir);

        LOGGER.info("updated eci current position " + eciPosition);

        attributes.put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, eciPosition);


        String prevLocType = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_PREV_POSITION_LOC_TYPE);
        String prevLocation = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_PREV_POSITION_LOCATION);
        String prevBlock = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_PREV_POSITION_BLOCK);
        String prevRow = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_PREV_POSITION_ROW);
        String prevColumn = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_PREV_POSITION_COLUMN);
        String prevTier = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_PREV_POSITION_TIER);

        // The previous position is built only when a previous location type is given. Otherwise
        // ECI_UNIT_PREV_POSITION is left out entirely.
        if (prevLocType != null && !prevLocType.isEmpty()) {
            EciPosition prevEciPosition = getEciPosition(userContext, prevLocType, prevLocation,
                                                            prevBlock, prevRow, prevColumn, prevTier, "");
            attributes.put(EciBizMetafield.ECI_UNIT_PREV_POSITION, prevEciPosition);
        }

        Serializable waGkey = attributes.get(ArgoField.WORKASSIGNMENT_GKEY);

        // The presence of a work assignment gkey decides between the handled and
        // unidentified-handled events, mirroring the assigned and unassigned split of the captured
        // path.
        BusEventTypeEnum busEventTypeEnum = (waGkey != null) ? BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED : BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED;

        IBusEvent unitHandleServiceBusEvent = new BaseBusEvent(userContext,
                busEventTypeEnum.getKey(),
                WorkAssignment.class.getSimpleName(), ArgoField.WORKASSIGNMENT_GKEY,
                attributes);
        inOutBusEvents.add(unitHandleServiceBusEvent);

        // For example, a location type "Y" or "V" adds ECI_QC_ORDER_COMPLETED, while "P", "S" or
        // "O" does not.
        if (casLocTypeMeansQcMoveCompleted(locType))
        {
            IBusEvent qcMoveCompletedServiceBusEvent = new BaseBusEvent(userContext,
                                                                        BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getKey(),
                                                                        WorkAssignment.class.getSimpleName(),
                                                                        ArgoField.WORKASSIGNMENT_GKEY,
                                                                        attributes);
            inOutBusEvents.add(qcMoveCompletedServiceBusEvent);
        }
    }

    /**
     * Formats the slot string for the location type and wraps it in an EciPosition sized BASIC20.
     */
    private static EciPosition getEciPosition(UserContext inUserContext,
                                       String inLocType, String inLocation, String inBlock, String inRow, String inColumn, String inTier, String inDoorDirection) {

        String eciPosition = getPosSlotForType(inUserContext, inLocType, inLocation, inBlock, inRow, inColumn, inTier, inDoorDirection);
        return new EciPosition(inUserContext, eciPosition, EquipBasicLengthEnum.BASIC20);
    }

    private static String getPosSlotForType(UserContext inUserContext, String inLocType, String inLocation, String inBlock, String inRow, String inColumn, String inTier, String inDoorDirection) {
        String retVal = null;
        switch(inLocType) {
            case "Y": // YARD
                // The block may be apron and the yard location type can be "Y". To determine the right location type we must
                // check the block.
                boolean isApron = isBlockApron(inUserContext, inBlock);
                if (isApron)
                    retVal = joinComponents(EciPosType.QCSTACK.name(), inBlock, inRow, inColumn, inTier);
                else
                    retVal = joinComponents(EciPosType.YARD.name(), inBlock, inRow, inColumn, inTier);
                break;

            case "V": // VESSEL
                retVal = joinComponents(EciPosType.VESSEL.name(), inLocation, inRow, inColumn, inTier);
                break;

            case "Q": // QC LANE
                //The tier might be empty here in which case we want to check if the block has a tier else default to 1
                if (inTier == null || inTier.isEmpty()) {
                    if (inBlock != null && !inBlock.isEmpty()) {
                        inTier = getTierName(inUserContext, inBlock);
                    }
                    if (inTier == null) {
                        inTier = "1";
                    }
                }
                // The tier comes before the column here. For example, block "Q1", row "L2", tier
                // "1" and column "3" give "QCLANE.Q1.L2.1.3".
                retVal = joinComponents(EciPosType.QCLANE.name(), inBlock, inRow, inTier, inColumn);
                break;

            case "S": // QC spreader - M
                // The two spreader types differ only in the fixed second component, "M" here and
                // "P" below, which is inserted between the block and the row.
                retVal = joinComponents(EciPosType.QCSPREADER.name(), inBlock, "M", inRow, inColumn);
                break;

            case "O": // QC spreader - P
                retVal = joinComponents(EciPosType.QCSPREADER.name(), inBlock, "P", inRow, inColumn);
                break;

            case "P": // QC platform
                retVal = joinComponents(EciPosType.QCPLATFORM.name(), inBlock, inRow, inColumn);
                break;

            case "T":   // Truck under ECI
                // A truck slot keeps only the block and column. For example, "T" with block "T5"
                // and column "2" gives "TRUCK.T5.2".
                retVal = joinComponents(EciPosType.TRUCK.name(), inBlock, inColumn);
                break;

            case "R": // Railcar under ECI
                retVal = joinComponents(EciPosType.RAILCAR.name(), inLocation, inBlock, inRow, inColumn, inTier);
                break;

            case "E": // AHT under ECI
                String doorDir = StringUtils.isEmpty(inDoorDirection) ? DoorDirectionEnum.UNKNOWN.getKey() : inDoorDirection;
                retVal = joinComponents(EciPosType.AHT.name(), inBlock, inColumn, doorDir);
                break;

            default:
                retVal = joinComponents(EciPosType.UNKNOWN.name(), inBlock, inRow, inColumn, inTier);
                break;
        }
        return retVal;
    }

    /**
     * Looks up the stack block by name in a transaction that joins or creates one, and returns its
     * name for tier 1. It returns null when the block does not exist, and "1" for an empty name.
     */
    private static String getTierName(final UserContext inUserContext, final String inBlockName) {
        final String[] tierName = new String[1];
        PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(inUserContext);
        pt.invoke(new CarinaPersistenceCallback()
        {
            @Override
            protected void doInTransaction()
            {
                if (inBlockName != null && !inBlockName.isEmpty()) {
                    StackBlock block = StackBlock.findStackBlock(inBlockName);
                    if (block != null) {
                        tierName[0] = block.getTierName(1L);
                    }
                } else
                    tierName[0] = "1";
            }
        });
        return tierName[0];

    }
    /**
     * Null and empty parts are dropped rather than leaving empty segments. For example, ("TRUCK",
     * "", "7") gives "TRUCK.7", and all-empty parts give "".
     */
    private static String joinComponents(String ... inComponents)
    {
        List<String> validComponents = new ArrayList<>(inComponents.length);
        for (String component : inComponents)
        {
            if (StringUtils.isNotEmpty(component))
            {
                validComponents.add(component);
            }
        }
        return StringUtils.join(validComponents, '.');
    }

    /**
     * Reports whether the block is an apron in the thread's yard bin model. A missing yard, a
     * missing bin model or a failing transaction all return false after logging, so the caller
     * treats the block as a plain yard block.
     */
    private static boolean isBlockApron(UserContext inUserContext, final String inBlockName)
    {
        PersistenceTemplate<Boolean> pt = new PersistenceTemplate<Boolean>(inUserContext);
        MessageCollector mc =
                pt.invoke(new CarinaPersistenceCallback<Boolean>()
                {
                    @Override
                    protected void doInTransaction()
                    {
                        final Yard yard = ContextHelper.getThreadYard();
                        if (yard == null)
                        {
                            LOGGER.error("isBlockApron: No yard found associated with the user context passed to the " +
                                    "QcasEciMuleServiceComponent [" + inBlockName + "]");
                            setResult(Boolean.FALSE);
                            return;
                        }
                        final AbstractBin ybm = yard.getYrdBinModel();
                        if (ybm == null)
                        {
                            LOGGER.error("isBlockApron: No yard bin model found associated with the user context " +
                                    "passed to the QcasEciMuleServiceComponent [" + inBlockName + "]");
                            setResult(Boolean.FALSE);
                            return;
                        }
                        setResult(YardBinModel.isApronBlock(ybm.getAbnGkey(), inBlockName));
                    }
                });

        if (mc.hasError())
        {
            LOGGER.error(String.format("The block (%s) may or may not be of type apron." + " error processing: (%s)",
                    inBlockName, mc.toLoggableString(inUserContext)));
            return false;
        }
        Boolean result = pt.getResult();
        LOGGER.debug(String.format("block (%s) (%s) an apron", inBlockName,
                Boolean.TRUE.equals(result) ? "is" : "is not"));
        return result;
    }

    /**
     * True for every location type except QC platform "P" and the spreader codes "S" and "O". This
     * is the same platform and spreader exclusion the captured path applies to EciPosType.
     */
    private static boolean casLocTypeMeansQcMoveCompleted(@NotNull String inLocType)
    {
        return !("P".equals(inLocType) || "S".equals(inLocType) || "O".equals(inLocType));
    }


    /**
     * Emits exactly one ECI_CONTAINER_POSITION_UPDATED event and never an order-completed event.
     * Truck and chassis ids are added only when present, while the CAS position type is always
     * stored, even as null.
     */
    private static void loadContainerPosUpdatedServiceBusEvents(@NotNull Collection<IBusEvent> inOutBusEvents,
                                                                @NotNull Map<Object, Object> inEciFieldMap)
            throws BizViolation
    {
        if (LOGGER.isInfoEnabled())
            LOGGER.info(String.format("container position updated(%s)", inEciFieldMap));

        Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(16);
        String unitReference = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_REFERENCE);
        attributes.put(EciBizMetafield.ECI_UNIT_REFERENCE, unitReference);
        UserContext userContext = (UserContext) inEciFieldMap.get(EciBizMetafield.ECI_USER_CONTEXT);
        String qcId = (String) inEciFieldMap.get(ArgoField.CHE_SHORT_NAME);
        loadWaAndCheNameAttributesFromN4(attributes, userContext, unitReference, qcId);

        Serializable unitId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_ID);
        if (unitId != null)
            attributes.put(EciBizMetafield.ECI_UNIT_ID, unitId);

        Serializable transactionId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_TRANSACTION_ID);
        if (transactionId != null)
            attributes.put(EciBizMetafield.ECI_TRANSACTION_ID, transactionId);
        Serializable truckId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_TRUCK_ID);
        if (truckId != null)
            attributes.put(EciBizMetafield.ECI_TRUCK_ID, truckId);

        Serializable chassisId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_CHASSIS_ID);
        if (chassisId != null)
            attributes.put(EciBizMetafield.ECI_CHASSIS_ID, chassisId);

        Object casUnitPositionType = inEciFieldMap.get(EciBizMetafield.ECI_CAS_UNIT_POSITION_TYPE);
        attributes.put(EciBizMetafield.ECI_CAS_UNIT_POSITION_TYPE, (Serializable) casUnitPositionType);


        IBusEvent unitHandleServiceBusEvent = new BaseBusEvent(userContext,
                BusEventTypeEnum.ECI_CONTAINER_POSITION_UPDATED.getKey(),
                WorkAssignment.class.getSimpleName(), ArgoField.WORKASSIGNMENT_GKEY,
                attributes);
        inOutBusEvents.add(unitHandleServiceBusEvent);
    }


    /**
     * Fills WORKASSIGNMENT_GKEY and CHE_SHORT_NAME from the first EC event whose work assignment
     * exists, has an active status and belongs to a QC CHE. Events without a gkey or with an
     * inactive assignment are skipped. A CHE name found this way overrides the default, which is
     * used only when nothing matched, and persistence errors surface as a BizViolation.
     */
    private static void loadWaAndCheNameAttributesFromN4(@NotNull Map<MetafieldId, Serializable> inOutAttributeMap,
                                                         @NotNull UserContext inUserContext, @NotNull String
                                                                 inUnitReference, @Nullable String inDefaultCheName)
            throws BizViolation
    {
        // take the work assignment and CHE name from the first active QC work assignment among the unit's EC events
        MessageCollector messageCollector = new PersistenceTemplate(inUserContext).invoke(
                new CarinaPersistenceCallback()
                {
                    @Override
                    protected void doInTransaction()
                    {
                        IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
                        Iterable<EcEvent> ecEvents = finder.findEcEvent(inUnitReference);
                        for (EcEvent ecEvent : ecEvents)
                        {
                            Serializable waGkey = ecEvent.getEceventWorkAssignmentGkey();
                            if (waGkey == null) continue;
                            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
                            if (wa == null || !wa.hasSomeActiveStatus()) continue;
                            Che che = wa.getWorkassignmentChe();
                            if (CheKindEnum.QC.equals(che.getCheKindEnum()))
                            {
                                inOutAttributeMap.put(ArgoField.WORKASSIGNMENT_GKEY, waGkey);
                                inOutAttributeMap.put(ArgoField.CHE_SHORT_NAME, che.getCheShortName());
                                break;
                            }
                        }
                    }
                });
        if (messageCollector.hasError())
        {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }
        if (inOutAttributeMap.get(ArgoField.CHE_SHORT_NAME) == null && inDefaultCheName != null)
        {
            inOutAttributeMap.put(ArgoField.CHE_SHORT_NAME, inDefaultCheName);
        }
    }


    private static final Logger LOGGER = Logger.getLogger(QcasEciJmsMessageProcessor.class);

    /**
     * Maps QCAS service type strings to captured events used when the unit has an active QC work
     * assignment.
     */
    private final static Map<String, BusEventTypeEnum> QCASEVENT_BUSEVENT_MAPPER_ASSIGNED = new HashMap<String,
            BusEventTypeEnum>(4);
    /**
     * Holds the same four keys as the assigned map, mapped to the unassigned variants and used
     * when no work assignment was found.
     */
    private final static Map<String, BusEventTypeEnum> QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED;

    /**
     * Fills both maps at class load. A new service type must be added to both maps, or
     * determineUnitCapturedBusEventType returns null for it in one case and processing throws.
     */
    static
    {
        QCASEVENT_BUSEVENT_MAPPER_ASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_IMAGE_CAPTURED", BusEventTypeEnum
                .ECI_QC_CONTAINER_IMAGE_CAPTURED);
        QCASEVENT_BUSEVENT_MAPPER_ASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED", BusEventTypeEnum
                .ECI_QC_CONTAINER_IDENTIFIED);
        QCASEVENT_BUSEVENT_MAPPER_ASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_MISIDENTIFIED", BusEventTypeEnum
                .ECI_QC_CONTAINER_MISIDENTIFIED);
        QCASEVENT_BUSEVENT_MAPPER_ASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_UPDATED", BusEventTypeEnum
                .ECI_QC_CONTAINER_UPDATED);

        QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED = new HashMap<String, BusEventTypeEnum>(4);
        QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_IMAGE_CAPTURED", BusEventTypeEnum
                .ECI_QC_UNASSIGNED_IMAGE_CAPTURED);
        QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED", BusEventTypeEnum
                .ECI_QC_UNASSIGNED_IDENTIFIED);
        QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_MISIDENTIFIED", BusEventTypeEnum
                .ECI_QC_UNASSIGNED_MISIDENTIFIED);
        QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_UPDATED", BusEventTypeEnum
                .ECI_QC_UNASSIGNED_UPDATED);
    }


}
