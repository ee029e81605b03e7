package com.talbero.control.esb.mule;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.eci.CommonEciPositionAdapter;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionAdapter;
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
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.SimpleFuture;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;
import org.mule.transport.NullPayload;

/**
 * <p>
 * This service component is called by the QCAS ECI process input message endpoint.
 * It receives the existing ECI field map as input, which is then determined to be a container position updated,
 * unit position updated, or unit captured (image captured, identified, misidentified, updated) ECI message type.
 * The appropriate business events are generated and returned to the caller.
 */

public class QcasEciServiceComponent implements Callable {
    public QcasEciServiceComponent() {
    }

    /**
     * Dispatches on ECIMESSAGETYPE. Any value other than the two position-update types, including
     * a missing one, is treated as a unit-captured message. The returned collection of bus events
     * becomes the response payload.
     */
    public Object onCall(@NotNull MuleEventContext inEventContext) throws Exception {
        MuleMessage muleMessage = inEventContext.getMessage();
        Object payload = muleMessage.getPayload();

        if (!(payload instanceof Map)) {
            throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("incompatible payload type: %s", payload.getClass().getName()));
        }

        Map<Object, Object> eciFieldMap = (Map) payload;
        Object eciMessageType = eciFieldMap.get("ECIMESSAGETYPE");

        Collection<IBusEvent> events;
        if ("qcas_container_pos_updated".equals(eciMessageType)) {
            events = getBusEventsForContainerPosUpdatedRequest(eciFieldMap);
        } else {
            if ("qcas_unit_position_updated".equals(eciMessageType)) {
                events = getBusEventsForUnitPositionUpdatedRequest(eciFieldMap);
            } else {
                events = getBusEventsForUnitCapturedRequest(eciFieldMap);
            }
        }
        // The future is completed with TRUE here only when no events were produced. When there are
        // events, it is passed on unset in the outbound properties.
        SimpleFuture<Boolean> processSuccess = (SimpleFuture<Boolean>) muleMessage.getInboundProperty("txSuccess");
        if (processSuccess != null) {
            if (events.isEmpty()) {
                processSuccess.setValue(Boolean.TRUE);
            }
            muleMessage.setOutboundProperty("txSuccess", processSuccess);
        }

        return events;
    }

    /**
     * Map the ECI request to a business event and add it to the list of buisness events to return.
     *
     * @param inQcasEciContainerPosUpdatedFieldMap - the ECI request
     * @return
     * @throws com.talbero.framework.util.BizViolation
     */
    @NotNull
    private static Collection<IBusEvent> getBusEventsForContainerPosUpdatedRequest(@NotNull Map<Object, Object> inQcasEciContainerPosUpdatedFieldMap) throws BizViolation {
        Collection<IBusEvent> containerPosUpdateBusEventsToReturn = new LinkedList<IBusEvent>();

        loadContainerPosUpdatedServiceBusEvents(containerPosUpdateBusEventsToReturn, inQcasEciContainerPosUpdatedFieldMap);

        return containerPosUpdateBusEventsToReturn;
    }

    /**
     * Map the ECI request to a business event and add it to the list of buisness events to return.
     *
     * @param inQcasEciUnitPositionUpdatedFieldMap - the ECI request
     * @return
     * @throws com.talbero.framework.util.BizViolation
     */
    @NotNull
    private static Collection<IBusEvent> getBusEventsForUnitPositionUpdatedRequest(@NotNull Map<Object, Object> inQcasEciUnitPositionUpdatedFieldMap) throws BizViolation {
        Collection<IBusEvent> unitPositionUpdateBusEventsToReturn = new LinkedList<IBusEvent>();

        loadUnitPositionUpdatedServiceBusEvents(unitPositionUpdateBusEventsToReturn, inQcasEciUnitPositionUpdatedFieldMap);

        return unitPositionUpdateBusEventsToReturn;
    }

    /**
     * Map the ECI request to a business event and add it to the list of buisness events to return.
     *
     * @param inQcasEciUnitCapturedFieldMap -the ECI request
     * @return
     * @throws com.talbero.framework.util.BizViolation
     */
    @NotNull
    private static Collection<IBusEvent> getBusEventsForUnitCapturedRequest(@NotNull Map<Object, Object> inQcasEciUnitCapturedFieldMap) throws BizViolation {
        // A missing or unmapped service type ends in a BizViolation. The work assignment lookup
        // runs here and again, in its own transaction, when the event is built.
        final Object qcasUnitCapturedServiceType = inQcasEciUnitCapturedFieldMap.get(EciBizMetafield.CAS_SERVICE_TYPE);
        BusEventTypeEnum unitCapturedBusEventType = determineUnitCapturedBusEventType(qcasUnitCapturedServiceType, inQcasEciUnitCapturedFieldMap);

        if (unitCapturedBusEventType == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("unrecognized QCAS unit captured service type(%s)", qcasUnitCapturedServiceType));
        }

        Collection<IBusEvent> unitCapturedBusEventsToReturn = new LinkedList<IBusEvent>();

        loadContainerIdentifiedOrCapturedServiceBusEvents(unitCapturedBusEventsToReturn, inQcasEciUnitCapturedFieldMap, unitCapturedBusEventType);

        return unitCapturedBusEventsToReturn;
    }


    /**
     * Send a synchronous message a ESB endpoint on AutoDb and return the response payload.
     *
     * @param inAutoDbMessageEndpoint - Name of the AutoDb ESB endpoint to send the message to
     * @param inPayload               - Payload to send to the ESB endpoint
     * @return - Response payload
     */
    @Nullable
    private static Object sendSynchronousNotificationToAutoDb(@NotNull String inAutoDbMessageEndpoint, @NotNull String inPayload) {
        // The reply is returned unchanged. Callers check for null, NullPayload and List
        // themselves.
        return ((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, inAutoDbMessageEndpoint, inPayload, ImmutableMap.of("n4TxMode", "JOIN_JDBC"), -1);
    }

    /**
     * Get a QC_COMMANDS entry from auto Db for a particular unit reference.
     *
     * @param inUnitRef
     * @return - The query result, or null if the unit reference is empty or there is no result.
     */
    @Nullable
    private static Object getQcCommandRecord(@NotNull String inUnitRef) {
        // An empty unit reference skips the AutoDb query entirely.
        if (inUnitRef.isEmpty()) {
            return null;
        }

        Object objResultOfQcCommandQuery = sendSynchronousNotificationToAutoDb("vm://selectQcCommandEntryByUnitRefQueryEndpoint", inUnitRef);
        // Both a null reply and a NullPayload mean no record.
        if (objResultOfQcCommandQuery == null || objResultOfQcCommandQuery instanceof NullPayload) {
            return null;
        }

        return objResultOfQcCommandQuery;
    }

    /**
     * Determine the N4 Business Event type that corresponds to the QCAS Service type received as
     * part of the ECI request.
     *
     * @param inQcasServiceType - the QCAS service type
     * @param inEciFieldMap      - the ECI request
     * @return - the N4 Business Event type
     * @throws com.talbero.framework.util.BizViolation
     */
    @Nullable
    private static BusEventTypeEnum determineUnitCapturedBusEventType(@NotNull Object inQcasServiceType, @NotNull Map<Object, Object> inEciFieldMap) throws BizViolation {
        final UserContext userContext = (UserContext) inEciFieldMap.get(EciBizMetafield.ECI_USER_CONTEXT);
        final String unitReference = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_REFERENCE);
        final Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(32);
        loadWaAndCheNameAttributesFromN4(attributes, userContext, unitReference, null);

        // The assert is checked only when assertions are enabled. Otherwise a non-String service
        // type fails with ClassCastException on the next line.
        assert (inQcasServiceType instanceof String);
        final String qcasServiceType = (String) inQcasServiceType;

        // The presence of an active QC work assignment alone selects the assigned or unassigned
        // event family. A null default CHE name is passed because only the gkey matters here. An
        // unknown service type yields null, which the caller turns into a BizViolation.
        if (attributes.get(ArgoField.WORKASSIGNMENT_GKEY) != null) {
            return QCASEVENT_BUSEVENT_MAPPER_ASSIGNED.get(qcasServiceType);
        }
        return QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED.get(qcasServiceType);
    }

    /**
     * Get a recorded weight from a QC_COMMANDS record if there is one.
     *
     * @param inQcCommandMap - Holds a QC_COMMANDS record.
     * @return
     */
    @Nullable
    private static Double getRecordedWeight(@Nullable Map inQcCommandMap) {
        if (inQcCommandMap == null) {
            return null;
        }
        Object weight = inQcCommandMap.get("QCCOM_MEASUREDWEIGHTKG");
        if (weight == null) {
            return null;
        }
        // Any value whose text parses as a number is accepted. Other text throws
        // NumberFormatException.
        return Double.parseDouble(weight.toString());
    }

    /**
     * Get a Current position from a QC_COMMANDS record if there is one.
     *
     * @param inQcCommandMap -
     * @return
     */
    @Nullable
    private static EciPosition getCurrentPosition(@NotNull final UserContext inUserContext, @Nullable Map inQcCommandMap) {
        if (inQcCommandMap == null) {
            return null;
        }
        Object currentPosValue = inQcCommandMap.get("QCCOM_CONTAINERCURRLOCATION");
        if (currentPosValue == null) {
            return null;
        }
        final String currentEciPos = String.valueOf(currentPosValue);
        // The EciPosition is built inside a persistence transaction. Any error is logged and null
        // is returned so the caller falls back to the EC event position. The length is always
        // BASIC20.
        final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {

            protected void doInTransaction() {
                // TODO - What to use for vesselVisitGparameType?
                setResult(new EciPosition(inUserContext, currentEciPos, EquipBasicLengthEnum.BASIC20, null, null));
            }
        });

        if (mc.hasError()) {
            LOGGER.error("Problem creating EciPosition: " + Arrays.toString(mc.getMessages().toArray()));
            return null;
        }

        return (EciPosition) pt.getResult();

    }

    /**
     * Get the QC_COMMANDS record for a particular Unit Reference.
     *
     * @param inUnitRef -
     * @return the QC_COMMANDS record or null if it could not be found.
     */
    @Nullable
    private static Map getQcCommandForUnitRef(@NotNull String inUnitRef) {
        Object result = getQcCommandRecord(inUnitRef);
        // Only a List reply counts. Any other reply type is logged as not found. A list with zero
        // or several records also yields null.
        if (result != null && !(result instanceof NullPayload) && result instanceof List) {
            List records = (List) result;
            // anything other than exactly one record is unexpected
            if (records.size() != 1) {
                LOGGER.warn("unexpected number of QC_COMMANDS records (" + records.size() + ") received after query for unit reference " + inUnitRef);
                return null;
            }
            return (Map) records.get(0);
        }

        LOGGER.warn("could not find a QC_COMMAND for unit reference: " + inUnitRef);
        return null;
    }

    /**
     * Load into the supplied attribute map, relevant metadata related to WorkAssignment and CHE from the provided context parameters.
     * If no active QC work assignment is found, the supplied default CHE name (if any) is added as Che ShortName.
     *
     * @param inOutAttributeMap - the supplied attribute map to modify
     * @param inUserContext     - the ECI request user context
     * @param inUnitReference   - the ECI request Unit Reference
     * @param inDefaultCheName  - the CHE name to use when none is found
     * @throws com.talbero.framework.util.BizViolation
     */
    private static void loadWaAndCheNameAttributesFromN4(@NotNull final Map<MetafieldId, Serializable> inOutAttributeMap, @NotNull final UserContext inUserContext, @NotNull final String inUnitReference, @Nullable final String inDefaultCheName) throws BizViolation {
        // The first EC event for the unit reference that has a work assignment gkey, hydrates to
        // an active assignment and has a QC CHE wins. Active assignments on other CHE kinds are
        // skipped. If nothing matches, the map is left without a work assignment gkey.
        MessageCollector messageCollector = new PersistenceTemplate(inUserContext).invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
                Iterable<EcEvent> ecEvents = finder.findEcEvent(inUnitReference);
                for (EcEvent ecEvent : ecEvents) {
                    Serializable waGkey = ecEvent.getEceventWorkAssignmentGkey();

                    // Keep looking for assigned work orders if the one you have found is not assigned
                    if (waGkey == null) {
                        continue;
                    }

                    WorkAssignment wa = WorkAssignment.hydrate(waGkey);
                    if (wa == null || !wa.hasSomeActiveStatus()) {
                        continue;
                    }

                    Che che = wa.getWorkassignmentChe();
                    if (CheKindEnum.QC.equals(che.getCheKindEnum())) {
                        inOutAttributeMap.put(ArgoField.WORKASSIGNMENT_GKEY, waGkey);
                        inOutAttributeMap.put(ArgoField.CHE_SHORT_NAME, che.getCheShortName());
                        break;
                    }
                }
            }
        });

        // Any persistence error in the lookup surfaces as a BizViolation, so callers never build
        // events from a failed lookup.
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }

        // Assumes wa and che have not been found if che is null. However the CHE shortname could have been null.
        if(inOutAttributeMap.get(ArgoField.CHE_SHORT_NAME) == null && inDefaultCheName != null) {
            inOutAttributeMap.put(ArgoField.CHE_SHORT_NAME, inDefaultCheName);
        }
    }

    /**
     * Load into the supplied bus event collection, an event for the appropriate event type.
     *
     * @param inOutBusEvents    - the supplied bus event collection to modify
     * @param inEciFieldMap     - the ECI request
     * @param inBusEventType    - the determined N4 Business Event Type for the ECI-QCAS request
     * @throws com.talbero.framework.util.BizViolation
     */
    private static void loadContainerIdentifiedOrCapturedServiceBusEvents(@NotNull Collection<IBusEvent> inOutBusEvents, @NotNull Map<Object, Object> inEciFieldMap, @NotNull BusEventTypeEnum inBusEventType) throws BizViolation {
        Object unitReference = inEciFieldMap.get(EciBizMetafield.ECI_UNIT_REFERENCE);
        Object transactionId = inEciFieldMap.get(EciBizMetafield.ECI_TRANSACTION_ID);
        Object unitId = inEciFieldMap.get(EciBizMetafield.ECI_UNIT_ID);
        Object userContext = inEciFieldMap.get(EciBizMetafield.ECI_USER_CONTEXT);
        Object measuredWeight = inEciFieldMap.get(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
        // A non-empty string is normalised: "null" in any case becomes null, and any other text is
        // parsed as a Double, which throws NumberFormatException if it is not numeric. Non-string
        // values are left untouched.
        if (measuredWeight instanceof String && StringUtils.isNotEmpty((String)measuredWeight)) {
            if ("null".equalsIgnoreCase((String)measuredWeight)) {
                measuredWeight = null;
            } else {
                measuredWeight = Double.valueOf((String)measuredWeight);
            }
        }

        boolean procError = false;
        // A unit id is mandatory only for the assigned ECI_QC_CONTAINER_IDENTIFIED event. Unit
        // reference and user context are required for every event type.
        if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.equals(inBusEventType) && !(unitId instanceof String)) {
            procError = true;
        }

        if (!(unitReference instanceof String) || !(userContext instanceof UserContext)) {
            procError = true;
        }

        if (procError) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "required parameter(s) missing or incompatible");
        }

        // The CHE short name from the request is used only when no active QC work assignment
        // supplies one.
        String qcId = (String) inEciFieldMap.get(ArgoField.CHE_SHORT_NAME);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("image captured or unit identified, QcId: " + qcId + ", UnitRef: " + unitReference + ", UnitId: " + unitId);
        }

        Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(16);
        loadWaAndCheNameAttributesFromN4(attributes, (UserContext) userContext, (String) unitReference, qcId);

        // These are written after the N4 lookup. A null transaction id is stored as a null value.
        attributes.put(EciBizMetafield.ECI_UNIT_REFERENCE, (String) unitReference);
        attributes.put(EciBizMetafield.ECI_TRANSACTION_ID, (String) transactionId);

        if (unitId != null) {
            attributes.put(EciBizMetafield.ECI_UNIT_ID, (String) unitId);
        }


        // The recorded weight from QC_COMMANDS takes precedence over the CAS weight whenever both
        // exist. For example, recorded 24500.0 and CAS "24000" give 24500.0 in the event. The CAS
        // weight is used only when there is no recorded weight.
        Map qcCommandRecord = getQcCommandForUnitRef((String)unitReference);
        Double recordedWeight = getRecordedWeight(qcCommandRecord);
        boolean hasRecordedWeight = (recordedWeight != null);
        boolean hasMeasuredWeight = measuredWeight instanceof Number;
        if (hasMeasuredWeight || hasRecordedWeight) {
            if (hasRecordedWeight) {
                LOGGER.warn(String.format("found recorded weight(%s kg) in QC_COMMANDS for unit ref(%s); using that instead of the CAS weight (%s kg)", recordedWeight, unitReference, measuredWeight));
            }
            attributes.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, hasRecordedWeight ? recordedWeight : Double.valueOf(((Number) measuredWeight).doubleValue()));
        }

        final EciPosition[] currentEciPosition = new EciPosition[1];
        // Single-element arrays let the anonymous callback hand values back. The order-completed
        // flag can only turn true in the fallback branch below. So when QC_COMMANDS supplies a
        // current position, no ECI_QC_ORDER_COMPLETED event is ever added.
        final boolean[] needToGenerateEciOrderCompletedEvent = new boolean[1];
        needToGenerateEciOrderCompletedEvent[0] = false;
        currentEciPosition[0] = getCurrentPosition((UserContext) userContext, qcCommandRecord);
        if (currentEciPosition[0] == null) {
            // Only fall back to the latest EC event position when the QC_COMMANDS record gave no current position.
            PersistenceTemplate pt = new PersistenceTemplate((UserContext) userContext);
            MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
                    WorkAssignment workAssignment = controlFinder.findWorkAssignment((String) unitReference);
                    if (workAssignment != null) {
                        currentEciPosition[0] = controlFinder.findLatestEcEventPosition(workAssignment, "QCPL");
                    }
                    // Generate an ECI_QC_ORDER_COMPLETED business event only if the latest EC event position is
                    // known and is neither a QC Platform nor a QC Spreader.
                    if (currentEciPosition[0] != null) {
                        EciPosType eciPosType = currentEciPosition[0].getEciPosType();
                        if (EciPosType.QCPLATFORM != eciPosType && EciPosType.QCSPREADER != eciPosType) {
                            needToGenerateEciOrderCompletedEvent[0] = true;
                        }
                    }
                }
            });
            // A lookup failure is only logged. The captured event is still produced, just without
            // a current position.
            if (mc.hasError()) {
                LOGGER.error("Could not find latest EC event position for " + unitId);
            }

        }

        if (currentEciPosition[0] != null) {
            attributes.put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, currentEciPosition[0]);
        }

        // The captured event and any order-completed event share the same attributes map instance,
        // and the captured event is always added first.
        BaseBusEvent unitCapturedEvent = new BaseBusEvent((UserContext) userContext, inBusEventType.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, attributes);
        inOutBusEvents.add(unitCapturedEvent);

        if (needToGenerateEciOrderCompletedEvent[0]) {
            IBusEvent qcMoveCompletedServiceBusEvent = new BaseBusEvent((UserContext) userContext, BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, attributes);

            inOutBusEvents.add(qcMoveCompletedServiceBusEvent);
        }
    }

    /**
     * Load into the supplied bus event collection, an event for the container position updated
     * event type.
     *
     * @param inOutBusEvents    - the supplied bus event collection to modify
     * @param inEciFieldMap     - the ECI request
     * @throws com.talbero.framework.util.BizViolation
     */
    private static void loadContainerPosUpdatedServiceBusEvents(@NotNull Collection<IBusEvent> inOutBusEvents, @NotNull Map<Object, Object> inEciFieldMap) throws BizViolation {
        // Nothing is validated here. A value of the wrong type in the field map fails with
        // ClassCastException.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("container position updated(%s)", inEciFieldMap));
        }

        Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(16);

        final String unitReference = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_REFERENCE);
        attributes.put(EciBizMetafield.ECI_UNIT_REFERENCE, unitReference);

        final UserContext userContext = (UserContext) inEciFieldMap.get(EciBizMetafield.ECI_USER_CONTEXT);
        String qcId = (String) inEciFieldMap.get(ArgoField.CHE_SHORT_NAME);

        loadWaAndCheNameAttributesFromN4(attributes, userContext, unitReference, qcId);

        Serializable unitId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_ID);
        if (unitId != null) {
            attributes.put(EciBizMetafield.ECI_UNIT_ID, unitId);
        }

        Serializable transactionId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_TRANSACTION_ID);
        if (transactionId != null) {
            attributes.put(EciBizMetafield.ECI_TRANSACTION_ID, transactionId);
        }

        Serializable truckId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_TRUCK_ID);
        if (truckId != null) {
            attributes.put(EciBizMetafield.ECI_TRUCK_ID, truckId);
        }

        Serializable chassisId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_CHASSIS_ID);
        if (chassisId != null) {
            attributes.put(EciBizMetafield.ECI_CHASSIS_ID, chassisId);
        }

        Object casUnitPositionType = inEciFieldMap.get(EciBizMetafield.ECI_CAS_UNIT_POSITION_TYPE);
        // set the CAS Unit Position Type regardless for the BusinessEvent Handler.
        attributes.put(EciBizMetafield.ECI_CAS_UNIT_POSITION_TYPE, (Serializable) casUnitPositionType);

        // The event type is always ECI_CONTAINER_POSITION_UPDATED, whether or not a work
        // assignment was found.
        IBusEvent unitHandleServiceBusEvent = new BaseBusEvent(userContext, BusEventTypeEnum.ECI_CONTAINER_POSITION_UPDATED.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, attributes);

        inOutBusEvents.add(unitHandleServiceBusEvent);
    }

    /**
     * Load into the supplied bus event collection, an event for the unit position updated
     * event type. Additionally, load the QC Move Completed bus event type if appropriate (as
     * determined by the QCAS Location Type of the ECI request).
     *
     * @param inOutBusEvents    - the supplied bus event collection to modify
     * @param inEciFieldMap     - the ECI request
     * @throws com.talbero.framework.util.BizViolation
     */
    private static void loadUnitPositionUpdatedServiceBusEvents(@NotNull Collection<IBusEvent> inOutBusEvents, @NotNull Map<Object, Object> inEciFieldMap) throws BizViolation {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("unit position updated(%s)", inEciFieldMap));
        }

        Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(16);

        String unitReference = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_REFERENCE);
        attributes.put(EciBizMetafield.ECI_UNIT_REFERENCE, unitReference);

        UserContext userContext = (UserContext) inEciFieldMap.get(EciBizMetafield.ECI_USER_CONTEXT);
        String qcId = (String) inEciFieldMap.get(ArgoField.CHE_SHORT_NAME);
        loadWaAndCheNameAttributesFromN4(attributes, userContext, unitReference, qcId);

        Serializable unitId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_ID);
        if (unitId != null) {
            attributes.put(EciBizMetafield.ECI_UNIT_ID, unitId);
        }

        Serializable transactionId = (Serializable) inEciFieldMap.get(EciBizMetafield.ECI_TRANSACTION_ID);
        if (transactionId != null) {
            attributes.put(EciBizMetafield.ECI_TRANSACTION_ID, transactionId);
        }

        EciCraneLiftMode containerLiftMode = (EciCraneLiftMode) inEciFieldMap.get(EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
        attributes.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, containerLiftMode);

        String locType = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_LOC_TYPE);
        String location = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_LOCATION);
        String block = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_BLOCK);
        String row = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_ROW);
        String column = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_COLUMN);
        String tier = (String) inEciFieldMap.get(EciBizMetafield.ECI_UNIT_UPDATED_POSITION_TIER);
        // The door direction is always empty on this path, so EC ("E") positions always carry the
        // UNKNOWN door direction key.
        String doorDir = "";
        // recreate an ECI position from the QCAS location pieces
        EciPosition eciPosition = getEciPosition(userContext, locType, location, block, row, column, tier, doorDir);

        attributes.put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, eciPosition);

        BusEventTypeEnum busEventTypeEnum;
        // Whether a QC work assignment was found decides between the handled and the
        // unidentified-handled event.
        Serializable waGkey = attributes.get(ArgoField.WORKASSIGNMENT_GKEY);
        if (waGkey != null) {
            busEventTypeEnum = BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED;
        } else {
            busEventTypeEnum = BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED;
        }
        IBusEvent unitHandleServiceBusEvent = new BaseBusEvent(userContext, busEventTypeEnum.getKey(),
                "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, attributes);

        inOutBusEvents.add(unitHandleServiceBusEvent);

        // Every location type except platform ("P") and the two spreaders ("S", "O") also produces
        // ECI_QC_ORDER_COMPLETED, including yard, vessel, truck and unrecognised codes.
        if (casLocTypeMeansQcMoveCompleted(locType)) {
            IBusEvent qcMoveCompletedServiceBusEvent = new BaseBusEvent(userContext,
                    BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getKey(), "WorkAssignment",
                    ArgoField.WORKASSIGNMENT_GKEY, attributes);

            inOutBusEvents.add(qcMoveCompletedServiceBusEvent);
        }
    }

    /**
     * A QC move is completed unless the container is on the QC platform or in a QC spreader.
     *
     * @param inLocType
     * @return
     */
    private static boolean casLocTypeMeansQcMoveCompleted(@NotNull String inLocType) {
        // For example, "Y" gives true and "S" gives false.
        return !CAS_LOC_TYPE_QC_PLATFORM.equals(inLocType) && !CAS_LOC_TYPE_QC_SPREADER_MAIN.equals(inLocType) && !CAS_LOC_TYPE_QC_SPREADER_PORTAL.equals(inLocType);
    }

    private static EciPosition getEciPosition(UserContext inUserContext, String inLocType, String inLocation, String inBlock, String inRow, String inColumn, String inTier, String inDoorDirection) {
        String eciPosition = getPosSlotForType(inUserContext, inLocType, inLocation, inBlock, inRow, inColumn, inTier, inDoorDirection);
        IEciPositionAdapter eciPositionAdapter = new CommonEciPositionAdapter(inUserContext, eciPosition);

        // TODO - What to use for vesselVisitGparameType?
        return new EciPosition(inUserContext, eciPositionAdapter, EquipBasicLengthEnum.BASIC20, null, null);

    }

    /**
     * @param inLocType
     * @param inLocation
     * @param inBlock
     * @param inRow
     * @param inColumn
     * @param inTier
     * @return A period delimited string that depends on the location type supplied
     */
    private static String getPosSlotForType(UserContext inUserContext, String inLocType, String inLocation, String inBlock, String inRow, String inColumn, String inTier, String inDoorDirection) {
        // A String switch throws NullPointerException on a null location type. Codes match exactly
        // and are case-sensitive.
        switch (inLocType) {
            case CAS_LOC_TYPE_YARD:
                // Yard slots can be either storage yard or apron locations.
                boolean isApron = isBlockApron(inUserContext, inBlock);
                if (isApron) {
                    return joinComponents(EciPosType.QCSTACK.name(), inBlock, inRow, inColumn, inTier);
                } else {
                    return joinComponents(EciPosType.YARD.name(), inBlock, inRow, inColumn, inTier);
                }

            case CAS_LOC_TYPE_QC_STACK:
                // With no tier given, the block's tier name is looked up, falling back to "1" when
                // the block is not found. If the tier is an empty string and the block is empty
                // too, the tier stays empty and joinComponents drops it.
                if (inTier == null || inTier.isEmpty()) {
                    // No tier given: use the block's lowest tier name, or "1" if none is found
                    if (inBlock != null && !inBlock.isEmpty()) {
                        inTier = getTierName(inUserContext, inBlock);
                    }
                    if (inTier == null) {
                        inTier = "1";
                    }
                }
                return joinComponents(EciPosType.QCLANE.name(), inBlock, inRow, inTier, inColumn);

            case CAS_LOC_TYPE_QC_PLATFORM:
                return joinComponents(EciPosType.QCPLATFORM.name(), inBlock, inRow, inColumn);

            case CAS_LOC_TYPE_QC_SPREADER_MAIN:
                // "M" and "P" keep main and portal spreader positions distinct under the same
                // QCSPREADER prefix.
                return joinComponents(EciPosType.QCSPREADER.name(), inBlock, "M", inRow, inColumn);

            case CAS_LOC_TYPE_QC_SPREADER_PORTAL:
                return joinComponents(EciPosType.QCSPREADER.name(), inBlock, "P", inRow, inColumn);

            case CAS_LOC_TYPE_VESSEL:
                // Vessel positions take the location in place of the block.
                return joinComponents(EciPosType.VESSEL.name(), inLocation, inRow, inColumn, inTier);

            case CAS_LOC_TYPE_TRUCK:
                // Truck positions carry only block and column. Row and tier are ignored.
                return joinComponents(EciPosType.TRUCK.name(), inBlock, inColumn);

            case CAS_LOC_TYPE_RAIL:
                return joinComponents(EciPosType.RAILCAR.name(), inLocation, inBlock, inRow, inColumn, inTier);

            case CAS_LOC_TYPE_EC:
                // BlockName is AHT#, column is space number and door direction needs to be reflected onto the field.
                String doorDir = StringUtils.isEmpty(inDoorDirection) ? DoorDirectionEnum.UNKNOWN.getKey() : inDoorDirection;
                return joinComponents(EciPosType.AHT.name(), inBlock, inColumn, doorDir);

        }

        // Unrecognised location types still produce a position, prefixed UNKNOWN.
        return joinComponents(EciPosType.UNKNOWN.name(), inBlock, inRow, inColumn, inTier);
    }

    /**
     * The PropagationRequired template joins a running transaction if there is one. The result is
     * null when the block is not found. Errors from invoke are not inspected, so a failure also
     * yields null.
     */
    private static String getTierName(UserContext inUserContext, final String inBlockName) {
        final String[] tierName = new String[1];
        final PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(inUserContext);
        pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                if (inBlockName != null && !inBlockName.isEmpty()) {
                    StackBlock block = StackBlock.findStackBlock(inBlockName);
                    if (block != null) {
                        tierName[0] = block.getTierName(1L);
                    }
                } else {
                    tierName[0] = "1";
                }
            }
        });

        return tierName[0];
    }

    /**
     * The apron block name is cached in a static field for the JVM's lifetime after the first
     * lookup that finds one. When no apron block exists, the lookup repeats on every call. The
     * comparison ignores case.
     */
    private static boolean isBlockApron(UserContext inUserContext, String inBlockName) {
        if (_apronBlockName == null) {
            PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
            pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    Yard yard = ContextHelper.getThreadYard();
                    AbstractBin ybm = yard.getYrdBinModel();
                    AbstractBin apronBin = YardBinModel.findApronBlock(ybm.getAbnGkey());
                    if (apronBin != null) {
                        _apronBlockName = apronBin.getAbnName();
                    }
                }
            });
        }

        LOGGER.debug(String.format("determining if block (%s) is an apron (%s)", inBlockName, _apronBlockName));
        return (_apronBlockName == null) ? false : _apronBlockName.equalsIgnoreCase(inBlockName);
    }

    /**
     * Null and empty components are dropped rather than left as empty segments. For example,
     * ("YARD", "A1", "", "3") gives "YARD.A1.3", so a segment's position does not by itself
     * identify which field it came from.
     */
    private static String joinComponents(String...inComponents) {
        List<String> validComponents = new ArrayList<String>(inComponents.length);
        for (String component : inComponents) {
            if (StringUtils.isNotEmpty(component)) {
                validComponents.add(component);
            }
        }

        return StringUtils.join(validComponents, LOC_DELIMITER_CHAR);
    }

    private static String _apronBlockName = null; // Caching for lifetime of this JVM instance.

    /**
     * These single-letter codes are compared exactly against the request's location type and drive
     * both position building and order completion.
     */
    private static final String CAS_LOC_TYPE_YARD = "Y";
    private static final String CAS_LOC_TYPE_QC_STACK = "Q";
    private static final String CAS_LOC_TYPE_QC_PLATFORM = "P";
    private static final String CAS_LOC_TYPE_QC_SPREADER_MAIN = "S";
    private static final String CAS_LOC_TYPE_QC_SPREADER_PORTAL = "O";
    private static final String CAS_LOC_TYPE_VESSEL = "V";
    private static final String CAS_LOC_TYPE_TRUCK = "T";
    private static final String CAS_LOC_TYPE_RAIL = "R";
    private static final String CAS_LOC_TYPE_EC = "E";
    private static final char LOC_DELIMITER_CHAR = '.';

    private static final Category LOGGER = Logger.getLogger(QcasEciServiceComponent.class);

    /**
     * Both maps use the same four service-type keys and differ only in the event chosen. They are
     * filled once in the static block and only read afterwards.
     */
    private static final Map<String, BusEventTypeEnum> QCASEVENT_BUSEVENT_MAPPER_ASSIGNED = new HashMap<String, BusEventTypeEnum>(4);
    private static final Map<String, BusEventTypeEnum> QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED;

    static {
        QCASEVENT_BUSEVENT_MAPPER_ASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_IMAGE_CAPTURED", BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED);
        QCASEVENT_BUSEVENT_MAPPER_ASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED", BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED);
        QCASEVENT_BUSEVENT_MAPPER_ASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_MISIDENTIFIED", BusEventTypeEnum.ECI_QC_CONTAINER_MISIDENTIFIED);
        QCASEVENT_BUSEVENT_MAPPER_ASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_UPDATED", BusEventTypeEnum.ECI_QC_CONTAINER_UPDATED);

        QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED = new HashMap<String, BusEventTypeEnum>(4);
        QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_IMAGE_CAPTURED", BusEventTypeEnum.ECI_QC_UNASSIGNED_IMAGE_CAPTURED);
        QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED", BusEventTypeEnum.ECI_QC_UNASSIGNED_IDENTIFIED);
        QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_MISIDENTIFIED", BusEventTypeEnum.ECI_QC_UNASSIGNED_MISIDENTIFIED);
        QCASEVENT_BUSEVENT_MAPPER_UNASSIGNED.put("ECISERVICE_TYPE_QCAS_CONTAINER_UPDATED", BusEventTypeEnum.ECI_QC_UNASSIGNED_UPDATED);
    }
}
