/*
 * Turns one AutoDb ASC command message into work-assignment or CHE bus events, appending them to a
 * collection the caller supplies. generateEciEvents picks an event helper from the message's
 * adapter id and passes control to loadBusEventsForEciMessage. That method first classifies the
 * order as inbound, outbound or unknown relative to the transfer zone. It then builds one shared
 * attribute map of dates, origin and destination positions, container ids and weights. A message
 * with neither order key but with a CHE id and command key becomes a single unordered-entry CHE
 * event; any other message is filtered by command status and emits progress, entered/accepted,
 * transfer-zone, lift, landed/completed, cancel, reject or abort events in a fixed order.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.autodb.AutoDbPositionHelper;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Generates work assignment events for AUTODB_ASC_COMMANDS messages.
 */
public class AscCommandsEventGenerator extends AbstractEciEventGenerator {

    /**
     * Direction of the ASC order relative to the transfer zone, as decided by getAscOrderTzType.
     * INBOUND means the origin is in the transfer zone, OUTBOUND means the destination is, and
     * UNKNOWN means neither. It drives both the transfer-point entry time fallback and the order
     * in which the at-transfer-zone and lifted events are added.
     */
    private enum AscTzOrderType {
        INBOUND, OUTBOUND, UNKNOWN
    }

    /**
     * Process the elements of the AUTODB_ASC_COMMANDS message and add events to the collection.
     *
     * @param inOutEvents       the events to send to N4
     * @param inEciMessageAccessor the input message to influence N4
     */
    @Override
    public void generateEciEvents(@NotNull final Collection<IBusEvent> inOutEvents,
                                  @NotNull final EciMessageAccessor inEciMessageAccessor)
            throws BizFailure {
        // The adapter id is required here because it selects the event helper.
        // loadAscOrderProblemCodes reads it again to transform a problem code into an abort type.
        String eciAdapterId = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
        // Events are appended in place and nothing is returned. A message with an unhandled
        // command status, or an unordered message whose CHE cannot be found, leaves the collection
        // unchanged.
        loadBusEventsForEciMessage(inOutEvents,
                getEciEventHelper(eciAdapterId),
                inEciMessageAccessor);
        // The guard avoids formatting the whole event collection into a string when debug logging
        // is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("generated(%s) events(%s)", inOutEvents.size(), inOutEvents));
        }
    }

    /**
     * Adds all date handling for the AutoDb ASC command interface.
     *
     * @param inOutBaseAttributes      modified so that it will have all the command values loaded
     * @param inEciMessageAccessor        the message with the values
     * @param inAscTzOrderType         the transfer zone ASC order type
     */
    private static void loadDateAttributeValues(@NotNull final Map<MetafieldId, Serializable> inOutBaseAttributes,
                                         @NotNull final EciMessageAccessor inEciMessageAccessor,
                                         @NotNull final AscTzOrderType inAscTzOrderType) {
        // Created and updated times are expected on every message. The asserts check this only
        // when assertions are enabled; otherwise whatever the accessor returned is stored under
        // the key.
        Serializable createdTime;
        createdTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "ASCCOM_CREATED");
        assert createdTime != null;
        inOutBaseAttributes.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, createdTime);

        Serializable updatedTime;
        updatedTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "ASCCOM_UPDATED");
        assert updatedTime != null;
        inOutBaseAttributes.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, updatedTime);

        // The optional times below are stored only when present, so an absent key means the value
        // was not reported rather than that it was null.
        Serializable estimatedCompletionTime;
        estimatedCompletionTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "ASCCOM_ESTCOMPLETIONTIME");
        if (estimatedCompletionTime != null) {
            inOutBaseAttributes.put(EciBizMetafield.ECI_ESTIMATED_COMPLETION_TIME, estimatedCompletionTime);
        }

        // Set and lift times are held as Date locals because they also serve as fallbacks for the
        // transfer-point entry time.
        Date setTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "ASCCOM_SETTIME");
        if (setTime != null) {
            inOutBaseAttributes.put(EciBizMetafield.ECI_SET_TIME, setTime);
        }
        Date liftTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "ASCCOM_LIFTTIME");
        if (liftTime != null) {
            inOutBaseAttributes.put(EciBizMetafield.ECI_LIFT_TIME, liftTime);
        }

        Date ecsTransferPointEntryTime;
        ecsTransferPointEntryTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "ASCCOM_TRANSFERPOINTENTRY");

        // A reported entry time always wins. Otherwise the fallback depends on direction. For
        // example, with no ASCCOM_TRANSFERPOINTENTRY, an INBOUND order with a lift time uses the
        // lift time, and an OUTBOUND order with a set time uses the set time. An UNKNOWN order, or
        // a direction whose matching time is missing, gets no entry time.
        Date effectiveTransferPointEntryTime;
        if (ecsTransferPointEntryTime != null) {
            effectiveTransferPointEntryTime = ecsTransferPointEntryTime;
        } else {
            if (AscTzOrderType.INBOUND == inAscTzOrderType && liftTime != null) {
                effectiveTransferPointEntryTime = liftTime;
            } else if (AscTzOrderType.OUTBOUND == inAscTzOrderType && setTime != null) {
                effectiveTransferPointEntryTime = setTime;
            } else {
                effectiveTransferPointEntryTime = null;
            }
            // Logged only when the value was derived from a fallback, not when the message
            // reported it directly.
            if (effectiveTransferPointEntryTime != null && LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("setting effective(%s) as(%s)", "ASCCOM_TRANSFERPOINTENTRY", effectiveTransferPointEntryTime));
            }
        }
        if (effectiveTransferPointEntryTime != null) {
            inOutBaseAttributes.put(EciBizMetafield.ECI_TRANSFER_POINT_ENTRY_TIME,
                    effectiveTransferPointEntryTime);
        }

        // Exit time has no fallback; it is stored only when the message carries it.
        Serializable transferPointExitTime;
        transferPointExitTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "ASCCOM_TRANSFERPOINTEXIT");
        if (transferPointExitTime != null) {
            inOutBaseAttributes.put(EciBizMetafield.ECI_TRANSFER_POINT_EXIT_TIME, transferPointExitTime);
        }
    }

    /**
     * Classification checks the origin first, so an order whose origin and destination are both in
     * the transfer zone counts as INBOUND. The order-level origin field is read even for unordered
     * commands.
     */
    @NotNull
    private static AscTzOrderType getAscOrderTzType(@NotNull final EciMessageAccessor inAscOrderAndCommandsMessageAccessor) throws BizFailure {
        String inOrderOrigin = inAscOrderAndCommandsMessageAccessor.getEciMessageFieldValue(String.class,
                "ASCORD_ORIGIN");

        if (AutoDbPositionHelper.isTransferZone(inOrderOrigin)) {
            return AscTzOrderType.INBOUND;
        } else {
            String inOrderActualDestination = inAscOrderAndCommandsMessageAccessor.getEciMessageFieldValue(String.class,
                    "ASCCOM_ACTUALDESTINATION");
            String inOrderPlannedDestination = inAscOrderAndCommandsMessageAccessor.getEciMessageFieldValue(String.class,
                    "ASCORD_PLANNEDDESTINATION");

            // The actual destination takes precedence over the planned one. If both are null, the
            // null is passed to isTransferZone.
            String inDestination = inOrderActualDestination != null ? inOrderActualDestination : inOrderPlannedDestination;
            if (AutoDbPositionHelper.isTransferZone(inDestination)) {
                return AscTzOrderType.OUTBOUND;
            } else {
                return AscTzOrderType.UNKNOWN;
            }
        }
    }

    /**
     * Prepares attributes for a COMPLETE command: it sets the work assignment status to COMPLETED
     * and loads the actual destination positions with truck slot positions where they apply. It
     * adds to the shared base map, so the landed and completed events built afterward carry these
     * values.
     */
    private static void loadCompletedAttributes(@NotNull final Map<MetafieldId, Serializable> inOutCommandAttributes,
                                                @NotNull final EciEventHelper inEciEventHelper,
                                                @NotNull final EciMessageAccessor inEciMessageAccessor) {
        String slotPosOnCarriage = null;
        String slotPosOnCarriage2 = null;
        Short posOnTruck = inEciMessageAccessor.getEciMessageFieldValue(Short.class, "ASCORD_DESTPOSTRUCK");
        Short posOnTruck2 = inEciMessageAccessor.getEciMessageFieldValue(Short.class, "ASCORD_DESTPOSTRUCK2");
        Short destVehicleType = inEciMessageAccessor.getEciMessageFieldValue(Short.class, "ASCORD_DESTVEHICLETYPE");
        // Example: vehicle type 2 with truck position 3 gives slot "3". Vehicle type 3, or a truck
        // position of 0 or null, leaves the slot null. Each container's slot is checked on its
        // own.
        if (destVehicleType != null && (2 == destVehicleType || 1 == destVehicleType)) {
            // The position on the truck is used only for destination vehicle types 1 and 2.
            if (posOnTruck != null && posOnTruck != 0) {
                slotPosOnCarriage = posOnTruck.toString();
            }
            if (posOnTruck2 != null && posOnTruck2 != 0) {
                slotPosOnCarriage2 = posOnTruck2.toString();
            }
        }

        // Status goes into the map before the position loads, so it is present even if a later
        // call throws.
        inOutCommandAttributes.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED);

        // The first container's actual destination goes on both the CHE and the first container positions.
        inEciEventHelper.loadEciPositionAttributes(inOutCommandAttributes,
                EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, inEciMessageAccessor.
                        getRequiredNonNullEciMessageFieldValue(String.class, "ASCCOM_ACTUALDESTINATION"),
                slotPosOnCarriage);
        // The first container's actual position, already loaded without a slot in
        // loadBusEventsForEciMessage, is loaded again here with the slot position.
        inEciEventHelper.loadEciPositionAttributes(inOutCommandAttributes,
                EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, inEciMessageAccessor.
                        getRequiredNonNullEciMessageFieldValue(String.class, "ASCCOM_ACTUALDESTINATION"),
                slotPosOnCarriage);

        // The second container is optional. Its position is loaded only when the command reports a
        // second actual destination.
        String ctr2ActualDestination = inEciMessageAccessor.
                getEciMessageFieldValue(String.class, "ASCCOM_ACTUALDESTINATION2");
        if (ctr2ActualDestination != null) {
            inEciEventHelper.loadEciPositionAttributes(inOutCommandAttributes,
                    EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION,
                    ctr2ActualDestination, slotPosOnCarriage2);
        }
    }

    /**
     * Works out the order problem code, its detail text, the crane abort code and the abort type
     * for rejected or aborted commands. It writes all four into the given map, which the caller
     * then merges into the base attributes.
     */
    private static void loadAscOrderProblemCodes(@NotNull final Map<MetafieldId, Serializable> inOutAscCommandAttributes,
                                                 @NotNull final EciMessageAccessor inAutoDbAscCommandMessageAccessor) {
        Serializable actualAutoDbProblemType = inAutoDbAscCommandMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_PROBLEMTYPE");
        Serializable actualAutoDbProblemDescription = inAutoDbAscCommandMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_PROBLEMDESCRIPTION");
        Serializable actualCraneAbortCode = inAutoDbAscCommandMessageAccessor.getEciMessageFieldValue(Integer.class, "ASCCOM_CRANEABORTCODE");
        Serializable actualCraneAbortDescription = inAutoDbAscCommandMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_CRANEABORTDESC");

        // The table maps each AutoDb problem type to an ECI problem code; for example
        // TEAMS_RESTART becomes ECS_RESTART. A missing or unlisted problem type is logged as an
        // error and becomes ECI_UNRECOGNIZED.
        Serializable eciOrderProblemCodeForAutoDbProblemType = AUTODBASC2ECIPCMAP.get(actualAutoDbProblemType);
        Serializable eciOrderProblemCode;
        if (eciOrderProblemCodeForAutoDbProblemType != null) {
            eciOrderProblemCode = eciOrderProblemCodeForAutoDbProblemType;
        } else {
            LOGGER.error(String.format("unrecognized value(%s) for field(%s)", actualAutoDbProblemType,
                    "ASCCOM_PROBLEMTYPE"));
            eciOrderProblemCode = "ECI_UNRECOGNIZED";
        }
        Serializable mergedProblemDescription;
        // For problem types in the abort set the crane abort description is preferred, and for all
        // other types the AutoDb problem description is preferred. Each falls back to the other
        // when the preferred one is null.
        if (AUTODB_ABORT_PROBLEMTYPES.contains(actualAutoDbProblemType)) {
            mergedProblemDescription = (actualCraneAbortDescription != null ? actualCraneAbortDescription : actualAutoDbProblemDescription);
        } else {
            mergedProblemDescription = (actualAutoDbProblemDescription != null ? actualAutoDbProblemDescription : actualCraneAbortDescription);
        }
        Serializable eciOrderProblemDetail;
        if (mergedProblemDescription != null) {
            eciOrderProblemDetail = mergedProblemDescription;
        } else {
            // When neither description exists the detail names the code, for example
            // "(ECI_UNRECOGNIZED) without details".
            eciOrderProblemDetail = String.format("(%s) without details", eciOrderProblemCode);
        }
        // The crane abort code is read as an Integer and stored as text, so 17 becomes "17"; null
        // stays null.
        Serializable eciCraneAbortCode = (actualCraneAbortCode == null ? null : String.valueOf(actualCraneAbortCode));

        // A value object carrying only the computed problem code is the input to the
        // adapter-specific ECI-to-N4 transform. The cast means that transform must yield a
        // WaAbortTypeEnum or null.
        ValueObject valueSource = new ValueObject(null);
        valueSource.setFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, eciOrderProblemCode);
        String eciAdapterId = inAutoDbAscCommandMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
        WaAbortTypeEnum eciCraneAbortType = (WaAbortTypeEnum) EciExtensionUtils.transformEciToN4(
                eciAdapterId, EciBizMetafield.ECI_ABORT_TYPE, valueSource);

        // All four keys are put even when their value is null.
        inOutAscCommandAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, eciOrderProblemCode);
        inOutAscCommandAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, eciOrderProblemDetail);
        inOutAscCommandAttributes.put(EciBizMetafield.ECI_CRANE_ABORT_CODE, eciCraneAbortCode);
        inOutAscCommandAttributes.put(EciBizMetafield.ECI_ABORT_TYPE, eciCraneAbortType);
    }

    /**
     * An unordered command carries neither order key but does carry a CHE id and a command key.
     * Any order key, or a missing CHE id or command key, makes this false.
     */
    private static boolean isNewUnorderedAscCommandEntry(@NotNull final EciMessageAccessor inEciMessageAccessor) {
        LOGGER.debug(String.format("Evaluating if this is a new command entry that will result in an unordered ASC " +
                "workflow being launched: map(%s)", inEciMessageAccessor));

        return (!inEciMessageAccessor.isEciMessageFieldNonNull("ASCORD_ORDERGKEY") &&
                !inEciMessageAccessor.isEciMessageFieldNonNull("ASCCOM_ORDERGKEY") &&
                inEciMessageAccessor.isEciMessageFieldNonNull("ASCCOM_CHEID") &&
                inEciMessageAccessor.isEciMessageFieldNonNull("ASCCOM_COMMANDGKEY"));
    }

    /**
     * Builds the base attributes shared by every event for this message, then chooses between the
     * unordered CHE path and the status-driven work-assignment path. The order of the events
     * appended here is the order they reach the collection.
     */
    private static void loadBusEventsForEciMessage(@NotNull final Collection<IBusEvent> inOutEvents,
                                                   @NotNull final EciEventHelper inEciEventHelper,
                                                   @NotNull final EciMessageAccessor inEciMessageAccessor) throws BizFailure {
        // Load up the fields we know we are going to always want to have loaded.
        UserContext eciUserContext = inEciEventHelper.getUserContext();
        assert eciUserContext != null : "null ECI user context";

        // The direction is computed before the dates are loaded because the transfer-point entry
        // fallback depends on it, and it is reused later to order the lift and transfer-zone
        // events.
        AscTzOrderType ascOrderTzType = getAscOrderTzType(inEciMessageAccessor);

        // One mutable map feeds all work-assignment events. Problem-code and completion attributes
        // are added to it later, after some events have already been created from it.
        Map<MetafieldId, Serializable> baseAttributes = new HashMap<>(16);

        loadDateAttributeValues(baseAttributes, inEciMessageAccessor, ascOrderTzType);

        boolean isNewUnorderedAscMove = isNewUnorderedAscCommandEntry(inEciMessageAccessor);
        // An unordered command has no order, so its origins come from the command's own fields
        // instead of the order's.
        final String originField = (isNewUnorderedAscMove ? "ASCCOM_ORIGIN" : "ASCORD_ORIGIN");
        final String ctr2originField = (isNewUnorderedAscMove ? "ASCCOM_ORIGIN2" : "ASCORD_ORIGIN2");

        // Origin positions are loaded only when present.
        if (inEciMessageAccessor.isEciMessageFieldNonNull(originField)) {
            inEciEventHelper.loadEciPositionAttributes(baseAttributes, EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION,
                    inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, originField));
        }
        if (inEciMessageAccessor.isEciMessageFieldNonNull(ctr2originField)) {
            inEciEventHelper.loadEciPositionAttributes(baseAttributes, EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION,
                    inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, ctr2originField));
        }

        // The command's container id is preferred and the order's container id is the fallback.
        // The actual destination is loaded only when a container id was found.
        String containerId = getMissingFieldValueFromAscOrders(inEciMessageAccessor, "ASCCOM_CONTAINERID",
                "ASCORD_CONTAINERID");
        if (containerId != null) {
            baseAttributes.put(EciBizMetafield.ECI_CTR1_ID, containerId);
            // Loaded without a slot position; for COMPLETE commands loadCompletedAttributes loads
            // this key again with the truck slot.
            String containerPosition = (String) inEciMessageAccessor.getEciMessageFieldValue(
                    "ASCCOM_ACTUALDESTINATION");
            if (containerPosition != null) {
                inEciEventHelper.loadEciPositionAttributes(baseAttributes, EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION,
                        containerPosition);
            }
        }

        String containerId2 = getMissingFieldValueFromAscOrders(inEciMessageAccessor, "ASCCOM_CONTAINERID2",
                "ASCORD_CONTAINERID2");
        if (containerId2 != null) {
            baseAttributes.put(EciBizMetafield.ECI_CTR2_ID, containerId2);
            String containerPosition2 = (String) inEciMessageAccessor.getEciMessageFieldValue(
                    "ASCCOM_ACTUALDESTINATION2");
            if (containerPosition2 != null) {
                inEciEventHelper.loadEciPositionAttributes(baseAttributes,
                        EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION, containerPosition2);
            } else {
                LOGGER.debug("Actual destination is missing for the second container " + containerId2);
            }
        }

        // The weight fields may be null; the first one is set regardless.
        baseAttributes.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, inEciMessageAccessor.
                getEciMessageFieldValue(Serializable.class, "ASCCOM_MEASUREDWEIGHTKG"));
        // The first weight is put even when null. The second is put only when present, so its
        // absent key is not the same as a null value.
        Serializable measuredWeight2 = inEciMessageAccessor.
                getEciMessageFieldValue(Serializable.class, "ASCCOM_MEASUREDWEIGHTKG2");
        if (measuredWeight2 != null) {
            baseAttributes.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG2, measuredWeight2);
        }

        // Unordered commands skip status filtering and produce a single CHE event.
        if (isNewUnorderedAscMove) {
            loadBusEventsForUnorderedAscCommandMessage(inOutEvents, inEciEventHelper, inEciMessageAccessor, baseAttributes);
        } else {
            String ascCommandStatus = inEciMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_STATUS");
            // Only WORKING, COMPLETE, CANCELED, ABORTED and REJECTED continue; a null status is
            // not in the set, so it is ignored here as well.
            if (!HANDLED_ASCCOMMAND_STATUSES.contains(ascCommandStatus)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("ignored because of STATUS(%s): %s", ascCommandStatus, inEciMessageAccessor));
                }
                return;
            }

            String ascOrderStatus = inEciMessageAccessor.getEciMessageFieldValue(String.class, "ASCORD_STATUS");
            // The work assignment key comes from the order and may be null; it is passed as is to
            // every work-assignment event.
            Serializable workAssignmentGkey = inEciMessageAccessor.getEciMessageFieldValue(Long.class, "ASCORD_WAREF");

            // Handle ASCCOM_ORDERPROGRESS changes.
            Serializable orderProgress = inEciMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_ORDERPROGRESS");
            // The progress event uses its own small map holding only the progress and updated
            // time, not the base attributes. It is added first whenever progress is reported,
            // whatever the status.
            if (orderProgress != null) {
                Serializable updatedTime = inEciMessageAccessor.getEciMessageFieldValue(Date.class, "ASCCOM_UPDATED");
                Map<MetafieldId, Serializable> orderProgressAttributes = new HashMap<>(4);
                orderProgressAttributes.put(EciBizMetafield.ECI_COMMAND_PROGRESS, orderProgress);
                orderProgressAttributes.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, updatedTime);
                IBusEvent orderProgressEvent = inEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED,
                        workAssignmentGkey, orderProgressAttributes);
                inOutEvents.add(orderProgressEvent);
            }

            // Entered and Accepted come together.
            if ("ENTERED".equals(ascOrderStatus) || "CANCELED".equals(ascOrderStatus)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Generating ECI_ASC_ORDER_ACCEPTED because ASC_ORDER.STATUS(%s), ASC_COMMAND.STATUS(%s)", ascOrderStatus, ascCommandStatus));
                }
                // ENTERED is added before ACCEPTED, and both are built from the base map as it
                // stands at this point.
                inOutEvents.add(inEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED,
                        workAssignmentGkey, baseAttributes));
                inOutEvents.add(inEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED,
                        workAssignmentGkey, baseAttributes));
            }

            // The ordering for the lift and the entry is dependent upon the order type.
            final IBusEvent transferPointEntryTimeEvent;
            // The transfer-zone event exists only when an entry time was reported or derived in
            // loadDateAttributeValues.
            Object transferPointEntryTime = baseAttributes.get(EciBizMetafield.ECI_TRANSFER_POINT_ENTRY_TIME);
            if (transferPointEntryTime == null) {
                transferPointEntryTimeEvent = null;
            } else {
                transferPointEntryTimeEvent = inEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE,
                        workAssignmentGkey, baseAttributes);
            }
            Object liftTime = baseAttributes.get(EciBizMetafield.ECI_LIFT_TIME);
            if (liftTime == null) {
                if (transferPointEntryTimeEvent != null) {
                    inOutEvents.add(transferPointEntryTimeEvent);
                }
            } else {
                IBusEvent liftTimeEvent = inEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED,
                        workAssignmentGkey, baseAttributes);
                if (transferPointEntryTimeEvent == null) {
                    inOutEvents.add(liftTimeEvent);
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("ascOrderTzType(%s)", ascOrderTzType));
                    }

                    // When both events exist, an INBOUND order adds at-transfer-zone then lifted,
                    // while OUTBOUND and UNKNOWN orders add lifted then at-transfer-zone. When
                    // only one exists, it is added alone.
                    if (AscTzOrderType.INBOUND == ascOrderTzType) {
                        inOutEvents.add(transferPointEntryTimeEvent);
                        inOutEvents.add(liftTimeEvent);
                    } else {
                        inOutEvents.add(liftTimeEvent);
                        inOutEvents.add(transferPointEntryTimeEvent);
                    }
                }
            }

            if (ascCommandStatus == null) {
                return;
            }
            // Decode the ASC command status:
            if ("COMPLETE".equals(ascCommandStatus)) {
                // Completion attributes must be in the base map before the landed and completed
                // events are created, so they go in first. Landed is added before completed.
                loadCompletedAttributes(baseAttributes, inEciEventHelper, inEciMessageAccessor);
                // Any work done to generate the landed event goes above this line:
                inOutEvents.add(inEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED,
                        workAssignmentGkey, baseAttributes));
                inOutEvents.add(inEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED,
                        workAssignmentGkey, baseAttributes));
            }

            // Only the terminal negative statuses have cases here; WORKING and COMPLETE match none
            // and add nothing more.
            switch (ascCommandStatus) {
                case "CANCELED": {
                    // A command cancellation that does not match a canceled order is logged at
                    // info level even when the logger is set higher, but the cancel-accepted event
                    // is still sent.
                    if (!"CANCELED".equals(ascOrderStatus)) {
                        LogUtils.forceLogAtInfo(LOGGER, String.format("unexpected AutoDb cancellation received while ASC_ORDER.STATUS(%s): %s", ascOrderStatus, inEciMessageAccessor));
                    }
                    IBusEvent canceledEciWorkAssignmentEvent = inEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED,
                            workAssignmentGkey, baseAttributes);
                    inOutEvents.add(canceledEciWorkAssignmentEvent);
                    break;
                }
                case "REJECTED": {
                    // A rejection of an order that is already canceled is reported as cancel
                    // accepted instead of rejected, with the problem codes attached in either
                    // case.
                    Map<MetafieldId, Serializable> rejectedAttributes = new HashMap<>(16);
                    loadAscOrderProblemCodes(rejectedAttributes, inEciMessageAccessor);
                    final BusEventTypeEnum replyType;
                    if ("CANCELED".equals(ascOrderStatus)) {
                        replyType = BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED;
                    } else {
                        replyType = BusEventTypeEnum.ECI_ASC_ORDER_REJECTED;
                    }
                    // Merging problem attributes into the base map overwrites any existing keys of
                    // the same name before the reply event is created.
                    baseAttributes.putAll(rejectedAttributes);
                    IBusEvent rejectedEciWorkAssignmentEvent = inEciEventHelper.createEciWorkAssignmentEvent(replyType,
                            workAssignmentGkey, baseAttributes);
                    inOutEvents.add(rejectedEciWorkAssignmentEvent);
                    break;
                }
                case "ABORTED": {
                    // Aborts take the same problem-code path as rejections but always reply with
                    // the aborted event.
                    Map<MetafieldId, Serializable> abortedAttributes = new HashMap<>(16);
                    loadAscOrderProblemCodes(abortedAttributes, inEciMessageAccessor);
                    baseAttributes.putAll(abortedAttributes);
                    IBusEvent abortedEciWorkAssignmentEvent = inEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
                            workAssignmentGkey, baseAttributes);
                    inOutEvents.add(abortedEciWorkAssignmentEvent);
                    break;
                }
            }
        }
    }

    /**
     * Emits one CHE-level unordered-entry event for a command that has no order. It looks up the
     * CHE by its short name and tags the event with an identifier built from the command key.
     */
    private static void loadBusEventsForUnorderedAscCommandMessage(@NotNull final Collection<IBusEvent> inOutEvents,
                                                                   @NotNull final EciEventHelper inAutoDbEciEventHelper,
                                                                   @NotNull final EciMessageAccessor inEciMessageAccessor,
                                                                   @NotNull final Map<MetafieldId, Serializable> inBaseAttributes) {
        // The CheId is a required field.
        String cheShortName = EciEventHelper.getNonNullFieldValue(String.class, inEciMessageAccessor, "ASCCOM_CHEID");
        Serializable cheGkey;
        try {
            // A CHE that cannot be found ends processing with an error log and no event; the
            // violation is not rethrown.
            cheGkey = inAutoDbEciEventHelper.getChePrimaryKey(cheShortName);
        } catch (BizViolation bizViolation) {
            LOGGER.error(String.format("unable to process unordered ASC command message for CHE(%s): CHE was not found: %s",
                    cheShortName, bizViolation.getLocalizedMessage()), bizViolation);
            return;
        }

        // Identifier for the unordered command.
        Serializable commandIdentifier = String.format("%s:%s:%s", "unsolicited-eci",
                "asc_commands", inEciMessageAccessor.
                        getEciMessageFieldValue("ASCCOM_COMMANDGKEY"));
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("processing unordered ASC command for CHE(%s)", cheShortName));
        }
        // Copying the base attributes keeps the caller's map unchanged while adding the command
        // identifier. Example identifier for command key 42: "unsolicited-eci:asc_commands:42".
        Map<MetafieldId, Serializable> newAttributes = new HashMap<>(inBaseAttributes);
        newAttributes.put(EciBizMetafield.ECI_COMMAND_IDENTIFIER, commandIdentifier);
        // Unlike the ordered path, this event is keyed by CHE name and key instead of a work
        // assignment key.
        IBusEvent event = inAutoDbEciEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED,
                cheShortName, cheGkey, newAttributes);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("generating ECI_ASC_UNORDERED_ENTERED for CHE(%s)", cheShortName));
        }
        inOutEvents.add(event);
    }

    /**
     * Returns the value of the ASC commands field, falling back to the ASC orders field when the former is null.
     *
     * @param inEciMessageAccessor        evaluated to see if it has the values
     * @param inAscCommandsField   the first field to look at
     * @param inAscOrdersField     the second field to look at
     * @return String value for the field (if possible) - null otherwise
     */
    private static String getMissingFieldValueFromAscOrders(@NotNull final EciMessageAccessor inEciMessageAccessor,
                                                            @NotNull final String inAscCommandsField,
                                                            @NotNull final String inAscOrdersField) {
        // Example: if ASCCOM_CONTAINERID is null and ASCORD_CONTAINERID holds a value, the order's
        // value is returned. If both are null, null is returned.
        String fieldValue = inEciMessageAccessor.getEciMessageFieldValue(String.class, inAscCommandsField);
        if (fieldValue == null) {
            fieldValue = inEciMessageAccessor.getEciMessageFieldValue(String.class, inAscOrdersField);
        }
        return fieldValue;
    }

    // ASC command statuses that are processed; messages with any other status are ignored.
    private static final Collection<Serializable> HANDLED_ASCCOMMAND_STATUSES = new ImmutableSet.Builder<Serializable>().
            add("WORKING").
            add("COMPLETE").
            add("CANCELED").
            add("ABORTED").
            add("REJECTED").
            build();

    /**
     * Translates AutoDb problem types to ECI order problem codes. Most keys map to themselves,
     * while TEAMS_RESTART is folded into ECS_RESTART. Unlisted types fall back to ECI_UNRECOGNIZED
     * in loadAscOrderProblemCodes.
     */
    private static final Map<Serializable, Serializable> AUTODBASC2ECIPCMAP = new ImmutableMap.Builder<Serializable, Serializable>().
            put("ASC_NOT_AVAILABLE", "ASC_NOT_AVAILABLE").
            put("VALIDATION_ERROR", "VALIDATION_ERROR").
            put("REEFER_ON_POWER", "REEFER_ON_POWER").
            put("ABORTED_BY_OPERATOR", "ABORTED_BY_OPERATOR").
            put("BLOCKMAP_ERROR", "BLOCKMAP_ERROR").
            put("EXECUTION_FAILED", "EXECUTION_FAILED").
            put("ECS_RESTART", "ECS_RESTART").
            put("TEAMS_RESTART", "ECS_RESTART").
            put("CANNOT_LIFT_AS_TWIN", "CANNOT_LIFT_AS_TWIN").
            put("ABORT_WRONG_TRUCK", "ABORT_WRONG_TRUCK").
            put("ABORT_NO_TRUCK", "ABORT_NO_TRUCK").
            build();
    /**
     * Problem types for which the crane abort description is preferred over the AutoDb problem
     * description. The lookup uses the raw AutoDb type, so TEAMS_RESTART is not in this set even
     * though it maps to ECS_RESTART.
     */
    private static final Collection<Serializable> AUTODB_ABORT_PROBLEMTYPES = new ImmutableSet.Builder<Serializable>().
            add("ABORTED_BY_OPERATOR").
            add("BLOCKMAP_ERROR").
            add("EXECUTION_FAILED").
            add("REEFER_ON_POWER").
            add("ECS_RESTART").
            add("CANNOT_LIFT_AS_TWIN").
            build();

    /**
     * One logger is shared by all the static methods. Most debug messages are guarded by
     * isDebugEnabled so that formatting whole messages costs nothing when debug is off.
     */
    private static final Logger LOGGER = Logger.getLogger(AscCommandsEventGenerator.class);
}
