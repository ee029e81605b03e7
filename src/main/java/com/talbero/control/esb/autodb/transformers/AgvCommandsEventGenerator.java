/*
 * Translates one AutoDb AGV command message into zero or more ECI work-assignment bus events,
 * appended to the caller's collection and all keyed by the work-assignment gkey read from
 * AGVORD_WAREF. generateEciEvents first checks the command status: CANCELED, REJECTED and ABORTED
 * each produce a single event, while WORKING or COMPLETE produce a fixed sequence of progress
 * events, each one emitted only when its message field is present. The private helpers fill one
 * shared attribute map with timestamps, problem codes, positions, crane lift mode and, for
 * completed receivals, door directions taken from RailDisch work instructions inside a persistence
 * transaction. A completed receival at a QC transfer point whose QC orders are not finished
 * empties the collection and leaves only a completion-delayed event.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.autodb.AutoDbEciPositionAdapter;
import com.talbero.control.eci.autodb.AutoDbPositionHelper;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generates ECI bus events from AutoDb AGV command messages.
 */
public class AgvCommandsEventGenerator extends AbstractEciEventGenerator {

    private static final Logger LOGGER = Logger.getLogger(AgvCommandsEventGenerator.class);

    /**
     * The command statuses that generateEciEvents acts on; a message with any other status, or
     * with no status at all, returns before any attribute is read and produces no events.
     */
    private static final Collection<String> HANDLED_AGVCOMMAND_STATUSES = ImmutableSet.of("CANCELED", "REJECTED", "ABORTED", "WORKING", "COMPLETE");

    /**
     * Maps AutoDb problem codes to ECI problem codes. Every entry keeps its key except
     * TEAMS_RESTART, which is reported as ECS_RESTART. loadAgvOrderProblemCodes turns any code
     * that is missing from this map into ECI_UNRECOGNIZED.
     */
    private static final Map<String, String> AUTODBAGV2ECIPCMAP = ImmutableMap.<String, String>builder()
            .put("DESTINATION_INVALID", "DESTINATION_INVALID")
            .put("ROUTE_REJECTED", "ROUTE_REJECTED")
            .put("WAITING_FOR_ROUTE", "WAITING_FOR_ROUTE")
            .put("WAITING_FOR_SEQUENCE", "WAITING_FOR_SEQUENCE")
            .put("DESTINATION_UNREACHABLE", "DESTINATION_UNREACHABLE")
            .put("EXECUTION_FAILED", "EXECUTION_FAILED")
            .put("AGV_NOT_AVAILABLE", "AGV_NOT_AVAILABLE")
            .put("TEAMS_RESTART", "ECS_RESTART")
            .put("ECS_RESTART", "ECS_RESTART")
            .put("VALIDATION_ERROR", "VALIDATION_ERROR")
            .build();

    /**
     * Dispatches on the AGV command status. The three terminal statuses (CANCELED, REJECTED,
     * ABORTED) each add one event and return. WORKING and COMPLETE fall through to a series of
     * independent checks, so a single message can produce several events: for example, a COMPLETE
     * message whose order is still ENTERED and which carries an ETA and a time at destination
     * yields ENTERED, ACCEPTED, PROGRESS_UPDATED, AT_DESTINATION and COMPLETED, in that order.
     */
    @Override
    public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
        String agvCommandStatus = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_STATUS");
        if (!HANDLED_AGVCOMMAND_STATUSES.contains(agvCommandStatus)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("ignored because of STATUS(%s): %s", agvCommandStatus, inEciMessageAccessor));
            }
            return;
        }
        // The order status is read once here and used in three ways: to choose between
        // cancel-accepted and rejected, to decide whether to emit implicit ENTERED and ACCEPTED
        // events, and to skip the QC readiness checks for a canceled receival.
        String agvOrderStatus = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_STATUS");

        // This single map instance is passed to several of the events below and keeps growing
        // between calls, so later events are built from a map that already holds the destination,
        // lift-mode and door entries added after the earlier events.
        Map<MetafieldId, Serializable> baseAttributes = new HashMap<MetafieldId, Serializable>(16);

        loadDateAttributeValues(baseAttributes, inEciMessageAccessor);

        // Each event helper is resolved per adapter, so the adapter id must be present before any
        // event can be created.
        String eciAdapterId = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
        EciEventHelper eciEventHelper = getEciEventHelper(eciAdapterId);

        // Every event created by this method is tied to this gkey, and the value must be non-null
        // even for the statuses that return straight away.
        @NotNull
        Long workAssignmentGkey = EciEventHelper.getNonNullFieldValue(Long.class, inEciMessageAccessor, "AGVORD_WAREF");

        // The cancel-accepted event is still emitted when the order status is not CANCELED; that
        // mismatch is only logged as a warning.
        if ("CANCELED".equals(agvCommandStatus)) {
            // interpret an AutoDb CANCELED as a Wayfinder confirmation of a cancellation that has been sent
            if (!"CANCELED".equals(agvOrderStatus)) {
                LOGGER.warn(String.format("unexpected AutoDb cancellation received while AGV_ORDER.STATUS(%s): %s", agvOrderStatus, inEciMessageAccessor));
            }
            inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED, workAssignmentGkey,
                                                                        baseAttributes));
            return;
        }

        if ("REJECTED".equals(agvCommandStatus)) {
            // interpret an AutoDb REJECTED as a Wayfinder rejection of a cancellation that has been sent or a rejection of
            // a Wayfinder tracking order
            Map<MetafieldId, Serializable> rejectedAttributes = new HashMap<MetafieldId, Serializable>(16);
            rejectedAttributes.putAll(baseAttributes);
            loadAgvOrderProblemCodes(rejectedAttributes, inEciMessageAccessor);
            BusEventTypeEnum replyType;
            // A REJECTED command on an order that is already CANCELED is treated as acceptance of
            // the cancellation. Any other order status makes it an order rejection.
            if ("CANCELED".equals(agvOrderStatus)) {
                replyType = BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED;
            }
            else {
                replyType = BusEventTypeEnum.ECI_AGV_ORDER_REJECTED;
            }
            inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(replyType, workAssignmentGkey, rejectedAttributes));
            return;
        }

        if ("ABORTED".equals(agvCommandStatus)) {
            // interpret an AutoDb ABORTED as a Wayfinder abandonment of an AGV Order that has been accepted
            Map<MetafieldId, Serializable> abortedAttributes = new HashMap<MetafieldId, Serializable>(16);
            abortedAttributes.putAll(baseAttributes);
            loadAgvOrderProblemCodes(abortedAttributes, inEciMessageAccessor);
            inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, workAssignmentGkey, abortedAttributes));
            return;
        }
        // Anything below *should be* WORKING or COMPLETE

        // an update while AGV_ORDER.STATUS is ENTERED or CANCELED is considered an implicit ENTERED and ACCEPTED
        if ("ENTERED".equals(agvOrderStatus) || "CANCELED".equals(agvOrderStatus)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Generating ECI_AGV_ORDER_ACCEPTED(WA_REF=%s) because " +
                                "AGV_ORDER.STATUS(%s), " +
                                "AGV_COMMAND.STATUS(%s)",
                        workAssignmentGkey, agvOrderStatus, agvCommandStatus));
            }
            inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, workAssignmentGkey, baseAttributes));
            inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, workAssignmentGkey, baseAttributes));
        }

        Date eta = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "AGVCOM_ETA");
        if (eta != null) {
            // The progress event carries only the ETA, not the creation and update timestamps held
            // in baseAttributes.
            Map<MetafieldId, Serializable> orderProgressAttributes = new HashMap<MetafieldId, Serializable>(1);
            orderProgressAttributes.put(EciBizMetafield.ECI_ETA, eta);
            inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, workAssignmentGkey,
                                                                        orderProgressAttributes));
        }

        // Arrival at the destination is detected by the field being present at all, not by its
        // value. The container ids read below must exist in the message, although they may be
        // null.
        if (inEciMessageAccessor.getEciMessageFieldValue("AGVCOM_TIMEATDESTINATION") != null) {
            UserContext eciUserContext = eciEventHelper.getUserContext();
            assert (eciUserContext != null) : "null ECI User Context";

            baseAttributes.put(EciBizMetafield.ECI_AHT_CTR1_ID, inEciMessageAccessor.getRequiredEciMessageFieldValue(String.class, "AGVORD_CONTAINERID1"));
            baseAttributes.put(EciBizMetafield.ECI_AHT_CTR2_ID, inEciMessageAccessor.getRequiredEciMessageFieldValue(String.class, "AGVORD_CONTAINERID2"));
            // Both container positions fall back to the actual destination when their own final
            // location is absent, so a single-container move reports the same position for
            // container 2 as for the AGV.
            eciEventHelper.loadEciPositionAttributes(baseAttributes, EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, inEciMessageAccessor.getRequiredEciMessageFieldValue(String.class, "AGVCOM_ACTUALDESTINATION"));
            eciEventHelper.loadEciPositionAttributes(baseAttributes, EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION, getFinalLocation1FieldValue(inEciMessageAccessor));
            eciEventHelper.loadEciPositionAttributes(baseAttributes, EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION, getFinalLocation2FieldValue(inEciMessageAccessor));
            // The planned destination is stored as the raw string from the message and is not
            // expanded through loadEciPositionAttributes like the other positions.
            baseAttributes.put(EciBizMetafield.ECI_CHE_PLANNED_DESTINATION_ECI_POSITION,
                    inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_PLANNEDDESTINATION"));

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("generated ECI_AGV_AT_DESTINATION attributes(%s)", baseAttributes));
            }

            IBusEvent agvCommandEvent = eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, workAssignmentGkey,
                    baseAttributes);
            inOutEvents.add(agvCommandEvent);
        }

        // The exit, buffer-entry and buffer-exit checks are independent, so one message can raise
        // any combination of these events, each built from the same map.
        if (inEciMessageAccessor.getEciMessageFieldValue("AGVCOM_TIMEOFORIGINEXIT") != null) {
            IBusEvent agvCommandEvent = eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, workAssignmentGkey,
                    baseAttributes);
            inOutEvents.add(agvCommandEvent);
        }

        if (inEciMessageAccessor.getEciMessageFieldValue("AGVCOM_PARALLELBUFENTRY") != null) {
            IBusEvent agvCommandEvent = eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, workAssignmentGkey,
                    baseAttributes);
            inOutEvents.add(agvCommandEvent);
        }

        if (inEciMessageAccessor.getEciMessageFieldValue("AGVCOM_PARALLELBUFEXIT") != null) {
            IBusEvent agvCommandEvent = eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, workAssignmentGkey,
                    baseAttributes);
            inOutEvents.add(agvCommandEvent);
        }

        // The lift mode is computed for every WORKING or COMPLETE message. It is put into the map
        // after the arrival, exit and buffer events are created and before the completed or
        // delayed event.
        Serializable eciLiftMode = getEciCraneLiftMode(inEciMessageAccessor);

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Adding EciLiftMode " + eciLiftMode + " to baseAttributes...");
        }
        baseAttributes.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, eciLiftMode);

        // Only COMPLETE reaches this point and produces a completed or delayed event; WORKING ends
        // after the lift mode is stored.
        if ("COMPLETE".equals(agvCommandStatus)) {
            // if container IDs were not populated by the destination event, set them now
            if (baseAttributes.get(EciBizMetafield.ECI_AHT_CTR1_ID) == null) {
                baseAttributes.put(EciBizMetafield.ECI_AHT_CTR1_ID, inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_CONTAINERID1"));
            }
            if (baseAttributes.get(EciBizMetafield.ECI_AHT_CTR2_ID) == null) {
                baseAttributes.put(EciBizMetafield.ECI_AHT_CTR2_ID, inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_CONTAINERID2"));
            }

            // Only receive orders go through the QC readiness check and the door-direction lookup.
            // Other order types go straight to COMPLETED.
            if ("RECEIVE".equals(inEciMessageAccessor.getEciMessageFieldValue("AGVORD_AGVORDERTYPE"))) {
                String reasonToIgnore = getReasonToIgnoreCompletedReceival(inEciMessageAccessor);
                if (reasonToIgnore != null) {
                    LOGGER.info(String.format("ignored: %s; %s", reasonToIgnore, inEciMessageAccessor.getEciMessage()));
                    if (LOGGER.isDebugEnabled()) {
                        for (IBusEvent event : inOutEvents) {
                            LOGGER.debug(String.format("suppressing event(%s) to ensure re-processing", event.getEventType()));
                        }
                    }
                    // We don't want to finalize the workassignment event because otherwise the caller won't re-process the
                    // message.
                    inOutEvents.clear();
                    // clear() empties the whole collection the caller passed in, not just the
                    // events added by this call. The delayed event then carries the reason string,
                    // and no COMPLETED event is emitted.
                    baseAttributes.put(EciBizMetafield.ECI_NOT_ACKNOWLEDGED_REASON, reasonToIgnore);
                    inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETION_DELAYED, workAssignmentGkey,
                            baseAttributes));

                    return;
                }
                // This runs after the container ids are set and before the COMPLETED event is
                // created, so any door attributes it finds are in the map that event is built
                // from.
                addUfvDoorDirectionForRailDisch(eciEventHelper, workAssignmentGkey, baseAttributes);
            }

            inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, workAssignmentGkey,
                                                                        baseAttributes));
        }
    }

    /**
     * Returns AGVCOM_FINALLOCATION1 when present; otherwise it returns the required actual
     * destination, so the result is non-null in both cases.
     */
    @NotNull
    private static String getFinalLocation1FieldValue(@NotNull EciMessageAccessor inEciMessageAccessor) {
        String finalLocation1 = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_FINALLOCATION1");
        if (finalLocation1 != null) {
            // FINAL_LOCATION_1 is supplied
            return finalLocation1;
        }
        // fall back to the actual destination
        return inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "AGVCOM_ACTUALDESTINATION");
    }

    /**
     * Same fallback as getFinalLocation1FieldValue, but for AGVCOM_FINALLOCATION2.
     */
    @NotNull
    private static String getFinalLocation2FieldValue(@NotNull EciMessageAccessor inEciMessageAccessor) {
        String finalLocation2 = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_FINALLOCATION2");
        if (finalLocation2 != null) {
            // FINAL_LOCATION_2 is supplied
            return finalLocation2;
        }
        // fall back to the actual destination
        return inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "AGVCOM_ACTUALDESTINATION");
    }

    /**
     * This check only logs and never throws. A missing location means there is no twin lift, so
     * nothing is checked. Otherwise each location is converted through the adapter's extension
     * transform to read its position type. An unresolved type is logged as an error, and two
     * resolved types that differ are logged as a warning.
     */
    private static void validatePositionTypesAreTwinIfTwinLiftMode(@NotNull String inEciAdapterId,
                                                                   @Nullable String inContainerLocation1,
                                                                   @Nullable String inContainerLocation2) {
        if (inContainerLocation1 == null || inContainerLocation2 == null) {
            // not a twin lift
            return;
        }

        ValueSource autodbPosition1Vao = (ValueSource) EciExtensionUtils.transformEciToN4(inEciAdapterId,
                                                                              EciBizMetafield.ECI_UNIT_CURRENT_POSITION,
                                                                              inContainerLocation1);
        EciPosType eciPos1Type = (EciPosType)autodbPosition1Vao.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_POS_TYPE);
        ValueSource autodbPosition2Vao = (ValueSource) EciExtensionUtils.transformEciToN4(inEciAdapterId,
                                                                              EciBizMetafield.ECI_UNIT_CURRENT_POSITION,
                                                                              inContainerLocation2);
        EciPosType eciPos2Type = (EciPosType)autodbPosition2Vao.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_POS_TYPE);
        if (eciPos1Type == null || eciPos2Type == null) {
            LOGGER.error(String.format("unknown position types (%s[%s], %s[%s]) specified for containers in a twin lift",
                    inContainerLocation1, eciPos1Type, inContainerLocation2, eciPos2Type));
        }
        else if (eciPos1Type != eciPos2Type) {
            LOGGER.warn(String.format("different position types (%s[%s], %s[%s]) specified for containers in a twin lift",
                    inContainerLocation1, eciPos1Type, inContainerLocation2, eciPos2Type));

        }
    }

    /**
     * Returns UNKNOWN when either argument is null; otherwise it asks an AutoDb position adapter
     * built from the raw position for the crane lift mode.
     */
    @NotNull
    private static EciCraneLiftMode getLiftModeForRawPosition(@Nullable UserContext inUserContext, @Nullable String inRawPositionString) {
        if (inUserContext != null && inRawPositionString != null) {
            IEciPositionAdapter eciPositionAdapter = new AutoDbEciPositionAdapter(inUserContext, inRawPositionString);
            return eciPositionAdapter.getCraneLiftMode();
        }
        return EciCraneLiftMode.UNKNOWN;
    }

    /**
     * Returns null when the first position is not a QC spreader position, which tells the caller
     * that this ordering gave no answer. A SINGLE or TWIN result is returned even when the second
     * position contradicts it (a second position with SINGLE, or none with TWIN); the
     * contradiction is only logged.
     */
    @Nullable
    private static EciCraneLiftMode getComputedLiftModeForContainersSetOnAgv(@NotNull UserContext inUserContext,
                                                                             @Nullable String inFirstPosition,
                                                                             @Nullable String inSecondPosition) {
        if (!AutoDbPositionHelper.isQcSpreader(inFirstPosition)) {
            return null;
        }

        EciCraneLiftMode eciLiftMode = getLiftModeForRawPosition(inUserContext, inFirstPosition);
        if (EciCraneLiftMode.SINGLE == eciLiftMode) {
            // a single lift is expected to come without a second position
            if (inSecondPosition == null) {
                return EciCraneLiftMode.SINGLE;
            }
            LOGGER.warn("EciLiftMode indicates a single lift but two positions (" +  inFirstPosition + ", " + inSecondPosition
                    + ") received in event");
        }
        else if (EciCraneLiftMode.TWIN == eciLiftMode) {
            if (inSecondPosition == null) {
                LOGGER.warn("EciLiftMode indicates a twin lift but only one position (" +  inFirstPosition
                        + ") received in event");
            }
        }
        return eciLiftMode;
    }

    /**
     * The created and updated timestamps are required only through assertions, which run only with
     * assertions enabled. The other five timestamps are copied only when present, so every event
     * built from the base map carries whichever of them the message had, including the ETA.
     */
    private static void loadDateAttributeValues(@NotNull Map<MetafieldId, Serializable> inOutBaseAttributes,
                                                @NotNull EciMessageAccessor inEciMessageAccessor) {
        Serializable createdTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "AGVCOM_CREATED");
        assert (createdTime != null);
        inOutBaseAttributes.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, createdTime);

        Serializable updatedTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "AGVCOM_UPDATED");
        assert (updatedTime != null);
        inOutBaseAttributes.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, updatedTime);

        Serializable eta = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "AGVCOM_ETA");
        if (eta != null) {
            inOutBaseAttributes.put(EciBizMetafield.ECI_ETA, eta);
        }

        Serializable timeAtDestination = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "AGVCOM_TIMEATDESTINATION");
        if (timeAtDestination != null) {
            inOutBaseAttributes.put(EciBizMetafield.ECI_TIME_AT_DESTINATION, timeAtDestination);
        }

        Serializable timeOfOriginExit = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "AGVCOM_TIMEOFORIGINEXIT");
        if (timeOfOriginExit != null) {
            inOutBaseAttributes.put(EciBizMetafield.ECI_TIME_OF_ORIGIN_EXIT, timeOfOriginExit);
        }

        Serializable parallelBufferEntryTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "AGVCOM_PARALLELBUFENTRY");
        if (parallelBufferEntryTime != null) {
            inOutBaseAttributes.put(EciBizMetafield.ECI_PARALLEL_BUFFER_ENTRY_TIME, parallelBufferEntryTime);
        }

        Serializable parallelBufferExitTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "AGVCOM_PARALLELBUFEXIT");
        if (parallelBufferExitTime != null) {
            inOutBaseAttributes.put(EciBizMetafield.ECI_PARALLEL_BUFFER_EXIT_TIME, parallelBufferExitTime);
        }
    }

    /**
     * The code lookup in the map returns null for a missing field as well as for an unknown code,
     * and both become ECI_UNRECOGNIZED after a warning. The problem description is stored as it
     * is, even when null.
     */
    private static void loadAgvOrderProblemCodes(@NotNull Map<MetafieldId, Serializable> inOutAgvCommandAttributes,
                                                 @NotNull EciMessageAccessor inAutoDbAgvCommandMessageAccessor) {
        String autodbOrderProblemCode = inAutoDbAgvCommandMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_PROBLEMCODE");
        Serializable eciOrderProblemCode = AUTODBAGV2ECIPCMAP.get(autodbOrderProblemCode);
        if (eciOrderProblemCode == null) {
            LOGGER.warn(String.format("unrecognized value(%s) for field(%s)", autodbOrderProblemCode, "AGVCOM_PROBLEMCODE"));
            eciOrderProblemCode = "ECI_UNRECOGNIZED";
        }
        inOutAgvCommandAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, eciOrderProblemCode);

        Serializable autodbOrderProblemDetail = inAutoDbAgvCommandMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_PROBLEMDESCRIPTION");
        inOutAgvCommandAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, autodbOrderProblemDetail);
    }

    /**
     * A container with no QC reference never blocks completion. With a reference, its QC order
     * status must be exactly COMPLETE and its QC order must name a container. For example,
     * reference "R1" with status WORKING gives "incomplete QC order status(WORKING) for
     * cntr1(R1)".
     */
    @Nullable
    private static String getReasonToIgnoreDueToQcOrderOrIdentifiedStatus(@NotNull String inWhichCntr,
                                                                          @Nullable String inAgvCmdQcRef,
                                                                          @Nullable String inQcOrdCtr,
                                                                          @Nullable String inQcOrdStatus) {
        if (inAgvCmdQcRef != null) {
            if (!"COMPLETE".equals(inQcOrdStatus)) {
                return String.format("incomplete QC order status(%s) for %s(%s)", inQcOrdStatus, inWhichCntr, inAgvCmdQcRef);
            }
            if (inQcOrdCtr == null) {
                return String.format("%s(%s) not yet identified", inWhichCntr, inAgvCmdQcRef);
            }
        }
        return null;
    }

    /**
     * Looks up RailDisch work instructions for this work assignment inside a persistence
     * transaction and, for each one whose unit was last at a yard position and whose origin can be
     * calculated, stores the transformed door direction under DEST_DOOR1 or DEST_DOOR2. The slot
     * is chosen by matching the instruction's container id against the container ids already in
     * the map. An error collected by the transaction is logged and rethrown as a BizFailure.
     */
    private static void addUfvDoorDirectionForRailDisch(@NotNull final EciEventHelper inEciEventHelper,
                                                        @NotNull final Serializable inWaGkey,
                                                        @NotNull final Map<MetafieldId, Serializable> inOutBaseAttributes) {

        UserContext userContext = Preconditions.checkNotNull(inEciEventHelper.getUserContext());
        PersistenceTemplate pt = new PersistenceTemplate(userContext);
        CarinaPersistenceCallback ptCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {

                DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                        .addDqPredicate(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, inWaGkey))
                        .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.RailDisch));
                Collection<WorkInstruction> wiList =
                        (Collection<WorkInstruction>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
                if (wiList.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("there is not any RailDisch WI for WaGkey(%s)", inWaGkey));
                    }
                    return;
                }
                // The work assignment is loaded only after at least one RailDisch instruction has
                // been found. Its move purpose is added to each instruction's value object because
                // the position calculation reads it together with the move stage, gkey, location
                // type and bin.
                WorkAssignment workAssignment = Preconditions.checkNotNull(WorkAssignment.hydrate(inWaGkey));
                WaMovePurposeEnum workassignmentMovePurposeEnum = workAssignment.getWorkassignmentMovePurposeEnum();
                for (WorkInstruction wi: wiList) {
                    // Instructions without an ITV are skipped, because calculatePositionsForWi
                    // needs the CHE.
                    Che cheItv = wi.getWiItv();
                    if (null == cheItv) {
                        continue;
                    }
                    UnitFacilityVisit ufv = wi.getWiUfv();
                    LocPosition ufvLastKnownPos = ufv.getLastYardPosition();
                    if (ufvLastKnownPos != null && ufvLastKnownPos.isYardPosition()) {
                        String containerId = wi.getPrimaryEqId();
                        if (null == containerId) {
                            LOGGER.error(String.format("containerId is null for WI(%s)", wi.describeWi()));
                            continue;
                        }
                        ValueObject wiValueObject = wi.getValueObject(new MetafieldIdList(new MetafieldId[]{
                                MovesField.WI_MOVE_STAGE,
                                MovesField.WI_GKEY,
                                UnitField.WI_UFV_POS_LOC_TYPE,
                                UnitField.WI_UFV_POS_BIN,
                        }));
                        assert (null != wiValueObject) : "wiValueObject is null";
                        wiValueObject.setFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, workassignmentMovePurposeEnum);

                        AutoDbWorkInstructionUtil.calculatePositionsForWi(wiValueObject, wi, cheItv);
                        // A null origin means the positions could not be calculated, so no door
                        // direction is derived for this instruction.
                        if (null != wiValueObject.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN)) {
                            Serializable doorDirection = (Serializable)
                                    EciExtensionUtils.transformN4ToEci(inEciEventHelper.getEciAdapterId(),
                                        MovesField.WI_DOOR_DIRECTION,
                                        wiValueObject);
                            MetafieldId eciMetafieldId;
                            // A container that matches neither AGV container id is logged and
                            // skipped, so a later instruction in the loop can still set the other
                            // door.
                            if (containerId.equals(inOutBaseAttributes.get(EciBizMetafield.ECI_AHT_CTR1_ID))) {
                                eciMetafieldId = EciBizMetafield.ECI_AGV_ORDER_DEST_DOOR1;
                            } else if (containerId.equals(inOutBaseAttributes.get(EciBizMetafield.ECI_AHT_CTR2_ID))) {
                                eciMetafieldId = EciBizMetafield.ECI_AGV_ORDER_DEST_DOOR2;
                            } else {
                                LOGGER.error(String.format("can't find AGV WI reference for containerId(%s); door attributes not set", containerId));
                                continue;
                            }
                            inOutBaseAttributes.put(eciMetafieldId, doorDirection);
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("could not calculate wi origin position for WI(%s)", wi.describeWi()));
                            }
                        }
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("not a yard position(%s) for WI(%s)", ufvLastKnownPos, wi.getWiGkey()));
                        }
                    }
                }

            }
        };
        // invoke runs the callback and returns collected messages instead of throwing, so errors
        // raised inside the transaction surface only through this check.
        MessageCollector messageCollector = pt.invoke(ptCallback);
        if (messageCollector.hasError()) {
            String complaint;
            complaint = String.format("An error occurred while requesting a RailDisch WI for [WaGkey:[%s, %s]", inWaGkey, messageCollector.toString());
            LOGGER.error(complaint);
            throw BizFailure.createProgrammingFailure(complaint);
        }
    }

    /**
     * Reads the last locations of both containers. If both are missing, the result is UNKNOWN.
     * Otherwise the lift mode is computed twice, once with each location treated as the primary
     * one, and the first non-null result wins. For example, if location 1 is not a spreader
     * position but location 2 is a spreader position reporting SINGLE, then mode 1 is null, mode 2
     * is SINGLE with a warning about the second position, and SINGLE is returned.
     */
    @NotNull
    private static Serializable getEciCraneLiftMode(@NotNull EciMessageAccessor inQcCommandsEciMessageAccessor) {

        String eciAdapterId = inQcCommandsEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");

        String qc1ContainerLastLocation = inQcCommandsEciMessageAccessor.getEciMessageFieldValue(String.class, "QCCOM_CONTAINER_LAST_LOCATION1");
        String qc2ContainerLastLocation = inQcCommandsEciMessageAccessor.getEciMessageFieldValue(String.class, "QCCOM_CONTAINER_LAST_LOCATION2");

        if (qc1ContainerLastLocation == null && qc2ContainerLastLocation == null) {
            LOGGER.warn("cannot compute lift mode with null container positions");
            return EciCraneLiftMode.UNKNOWN;
        }

        // Resolving the user context throws immediately when the adapter has none, before any
        // position is parsed.
        UserContext userContext = Preconditions.checkNotNull(EciAdapterHelper.getUserContext(eciAdapterId));
        Serializable eciLiftMode1 = getComputedLiftModeForContainersSetOnAgv(userContext, qc1ContainerLastLocation, qc2ContainerLastLocation);
        Serializable eciLiftMode2 = getComputedLiftModeForContainersSetOnAgv(userContext, qc2ContainerLastLocation, qc1ContainerLastLocation);

        if (qc1ContainerLastLocation != null && qc2ContainerLastLocation != null) {
            validatePositionTypesAreTwinIfTwinLiftMode(eciAdapterId, qc1ContainerLastLocation, qc2ContainerLastLocation);
        }

        if (eciLiftMode1 == null && eciLiftMode2 == null) {
            LOGGER.debug("Could not compute lift mode for either positions (" + qc1ContainerLastLocation + ", " + qc2ContainerLastLocation + ")");
            return EciCraneLiftMode.UNKNOWN;
        }
        else if (eciLiftMode1 != null && eciLiftMode2 != null && !eciLiftMode1.equals(eciLiftMode2) && EciCraneLiftMode.TWIN == eciLiftMode1) {
            LOGGER.warn("Lift mode should be identical for two containers based on spreader positions but two different lift modes " +
                    "found (" + eciLiftMode1 + ") and (" + eciLiftMode2 + ") computed based on positions " + qc1ContainerLastLocation + " and " + qc2ContainerLastLocation);
        }

        return (eciLiftMode1 != null? eciLiftMode1 : eciLiftMode2);
    }

    /**
     * Returns a reason string, which makes the caller delay completion, or null, which lets
     * completion proceed. Null is returned when the planned destination's position type cannot be
     * resolved, when it is not a QC transfer point, or when the order is CANCELED. Otherwise at
     * least one QC reference must exist, and container 1 is checked before container 2, so only
     * the first reason found is reported.
     */
    @Nullable
    private static String getReasonToIgnoreCompletedReceival(@NotNull EciMessageAccessor inEciMessageAccessor) {
        String eciAdapterId = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");

        String agvId = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_CHEID");
        String agvCmdQcRef1 = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_QCREFERENCEID1");
        String qcOrd1Ctr = inEciMessageAccessor.getEciMessageFieldValue(String.class, "QCORDERS1_CONTAINERID");
        String qcOrd1Status = inEciMessageAccessor.getEciMessageFieldValue(String.class, "QCORDERS1_STATUS");
        String agvCmdQcRef2 = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_QCREFERENCEID2");
        String qcOrd2Ctr = inEciMessageAccessor.getEciMessageFieldValue(String.class, "QCORDERS2_CONTAINERID");
        String qcOrd2Status = inEciMessageAccessor.getEciMessageFieldValue(String.class, "QCORDERS2_STATUS");

        String plannedDestinationString = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_PLANNEDDESTINATION");
        // This null check runs only when assertions are enabled; the planned destination is
        // otherwise passed to the transform as it is.
        assert plannedDestinationString != null;
        EciPosType plannedDestinationAsEciPosTypeEnum = (EciPosType) EciExtensionUtils.transformEciToN4(
                eciAdapterId,
                EciBizMetafield.ECI_WI_DESTINATION_POS_TYPE,
                plannedDestinationString);
        if (plannedDestinationAsEciPosTypeEnum == null) {
            LOGGER.warn(String.format("can't get EciPosType for(%s) planned destination %s", inEciMessageAccessor.getEciMessage(), plannedDestinationString));
            return null;
        }

        if (EciPosType.QCTP != plannedDestinationAsEciPosTypeEnum) {
            return null;
        }

        String agvOrdStatus = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_STATUS");
        if ("CANCELED".equals(agvOrdStatus)) {
            return null;
        }

        // A receival at a QC transfer point with no QC reference on either container is always
        // delayed, since neither container can be confirmed by its QC order.
        if (agvCmdQcRef1 == null && agvCmdQcRef2 == null) {
            return "null qc_reference_id_1 and qc_reference_id_2 for completed order to receive at QCTP";
        }

        String reason1ToIgnore = getReasonToIgnoreDueToQcOrderOrIdentifiedStatus("cntr1", agvCmdQcRef1, qcOrd1Ctr, qcOrd1Status);
        if (reason1ToIgnore != null) {
            return reason1ToIgnore;
        }
        String reason2ToIgnore = getReasonToIgnoreDueToQcOrderOrIdentifiedStatus("cntr2", agvCmdQcRef2, qcOrd2Ctr, qcOrd2Status);
        if (reason2ToIgnore != null) {
            return reason2ToIgnore;
        }

        LOGGER.debug(String.format("command for %s order to RECEIVE at %s (%s) completed with agvCmdQcRef1=%s (qcOrd1Ctr=%s), agvCmdQcRef2=%s (qcOrd2Ctr=%s)",
                agvId, plannedDestinationString, plannedDestinationAsEciPosTypeEnum.name(), agvCmdQcRef1, qcOrd1Ctr, agvCmdQcRef2, qcOrd2Ctr));

        return null;
    }

}
