/*
 * Chooses the acknowledgement generator for an update message from the type of the last bus event
 * in the array. A message whose ECI type is an order type gets no acknowledgement. Otherwise the
 * event type is looked up in the ASC, AGV and QC event sets, the message's ECIMESSAGETYPE is
 * checked against the matching commands type, and the matching generator is built; only the AGV
 * generator also gets the bus events. An event type in none of the sets gives null. A missing
 * adapter id throws IllegalStateException, and a type mismatch throws BizViolation.
 */
package com.talbero.control.eci.autodb;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.IEciUpdateAcknowledgementGenerator;
import com.talbero.control.eci.api.IEciUpdateAcknowledgementGeneratorFactory;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides acknowledgement messages for commands update data messages for automated container handling systems.
 *
 */
public class AutoDbCommandsUpdateAcknowledgementGeneratorFactory implements IEciUpdateAcknowledgementGeneratorFactory {

    /**
     * Do not generate an acknowledgement for an order message or for a bus event that is not mapped to a commands
     * message type.
     *
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public IEciUpdateAcknowledgementGenerator getEciUpdateAcknowledgementGenerator(@NotNull Map<String, Object> inEciUpdateMessageMap,
                                                                                   @NotNull IBusEvent[] inBusEvents,
                                                                                   @Nullable String inProblemDescription) throws BizViolation {
        // Checked first, so even an order message that would otherwise return null fails when it
        // has no adapter id.
        if (!inEciUpdateMessageMap.containsKey("eciAdapterId")) {
            throw new IllegalStateException(String.format("no(%s) found in map(%s)", "eciAdapterId", inEciUpdateMessageMap));
        }
        // Only the last event decides the generator; an empty array throws
        // ArrayIndexOutOfBoundsException here because the index becomes -1.
        String busEventType = inBusEvents[inBusEvents.length - 1].getEventType();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("busEventType(%s), problemDescription(%s)", busEventType, inProblemDescription));
        }
        // order messages are not acknowledged here
        if (isOrderMessage(inEciUpdateMessageMap)) {
            // Order messages stop here, before any event set is consulted, so an "asc_orders"
            // message with an ASC event type still gets null.
            return null;
        }
        // The sets are tried in the order ASC, AGV, QC, and the first set that contains the event
        // type wins.
        if (ASC_ORDER_UPDATE_EVENTS.contains(busEventType)) {
            // A matched event type with the wrong message type throws instead of returning null:
            // for example, an ASC order-entered event on an "agv_commands" message raises
            // BizViolation.
            validateEciMessageType(inEciUpdateMessageMap, "asc_commands");
            return new AscCommandsUpdateAcknowledgementGenerator(inEciUpdateMessageMap, inProblemDescription);
        } else if (AGV_ORDER_UPDATE_EVENTS.contains(busEventType)) {
            validateEciMessageType(inEciUpdateMessageMap, "agv_commands");
            // Unlike the ASC and QC generators, this one also receives the bus events.
            return new AgvCommandsUpdateAcknowledgementGenerator(inEciUpdateMessageMap, inProblemDescription, inBusEvents);
        } else if (QC_ORDER_UPDATE_EVENTS.contains(busEventType)) {
            validateEciMessageType(inEciUpdateMessageMap, "qc_commands");
            return new QcCommandsUpdateAcknowledgementGenerator(inEciUpdateMessageMap, inProblemDescription);
        }
        // An event type that is in none of the three sets gets no acknowledgement.
        return null;
    }

    private static boolean isOrderMessage(@NotNull Map<String, Object> inEciUpdateMessageMap) {
        // The type is read through EciMessageAccessor here, while validateEciMessageType reads the
        // "ECIMESSAGETYPE" key from the map directly.
        EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inEciUpdateMessageMap);
        String eciMessageType = eciMessageAccessor.getEciMessageType();
        return ORDER_MESSAGETYPES.contains(eciMessageType);
    }

    private static void validateEciMessageType(@NotNull Map<String, Object> inEciUpdateMessageMap, @NotNull String inExpectedEciMessageType) throws BizViolation {
        // Gives null when the key is absent; equals is called on the expected string, so a missing
        // type counts as a mismatch and throws rather than causing a NullPointerException.
        Object actualEciMessageType = inEciUpdateMessageMap.get("ECIMESSAGETYPE");
        if (!inExpectedEciMessageType.equals(actualEciMessageType)) {
            String errorMessage = String.format("expected ECI message of type(%s) but received type(%s)",
                    inExpectedEciMessageType, actualEciMessageType);
            // The error message names both the expected type and the type actually received.
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, errorMessage);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AutoDbCommandsUpdateAcknowledgementGeneratorFactory.class);

    /**
     * List of BusEventType outbound messages that should generate an ACK message.
     */
    private static final Collection<String> AGV_ORDER_UPDATE_EVENTS = ImmutableSet.of(
            BusEventTypeEnum.ECI_AGV_ORDER_ENTERED.getName(),
            BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED.getName(),
            BusEventTypeEnum.ECI_AGV_AT_DESTINATION.getName(),
            BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN.getName(),
            BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED.getName(),
            BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED.getName(),
            BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName(),
            BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED.getName(),
            BusEventTypeEnum.ECI_AGV_ORDER_REJECTED.getName(),
            BusEventTypeEnum.ECI_AGV_ORDER_ABORTED.getName(),
            BusEventTypeEnum.ECI_AGV_ORDER_COMPLETION_DELAYED.getName(),
            BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED.getName());

    /**
     * Event types that select the "asc_commands" acknowledgement.
     */
    private static final Collection<String> ASC_ORDER_UPDATE_EVENTS = ImmutableSet.of(
            BusEventTypeEnum.ECI_ASC_ORDER_ENTERED.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED.getName(),
            BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED.getName(),
            BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_REJECTED.getName(),
            BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_ABORTED.getName());
    /**
     * The three QC event types that select the "qc_commands" acknowledgement.
     */
    private static final Collection<String> QC_ORDER_UPDATE_EVENTS = ImmutableSet.of(
            BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName(),
            BusEventTypeEnum.ECI_QC_ORDER_ACCEPTED.getName(),
            BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getName());

    /**
     * Message types that never get an acknowledgement from this factory, including the
     * pending-rejection variants of the ASC and AGV orders.
     */
    private static final Collection<String> ORDER_MESSAGETYPES = ImmutableSet.of(
            "asc_orders",
            "agv_orders",
            "asc_orders_pending_rejection",
            "agv_orders_pending_rejection");
}
