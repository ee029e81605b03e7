package com.talbero.control.eci.yardcrane;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.IEciUpdateAcknowledgementGenerator;
import com.talbero.control.eci.api.IEciUpdateAcknowledgementGeneratorFactory;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to return the appropriate IEciUpdateAcknowledgementGenerator for yard crane based on the eci update
 * message map and bus event type and problem description.  The update acknowledgement generator will then construct and
 * send the acknowledgement message.
 *
 */
public class YardCraneJobAcknowledgementGeneratorFactory implements IEciUpdateAcknowledgementGeneratorFactory {

    /**
     * Returns a generator only for ASC order update event types and null for every other type, so
     * callers must handle having no acknowledgement.
     */
    @Override
    @Nullable
    public IEciUpdateAcknowledgementGenerator getEciUpdateAcknowledgementGenerator(
            @NotNull final Map<String, Object> inEciUpdateMessageMap,
            @NotNull final IBusEvent[] inBusEvents,
            @Nullable final String inProblemDescription) throws BizViolation {

        // the type is taken from the last (highest) bus event id
        Preconditions.checkArgument(inBusEvents.length > 0);
        // With events [e1, e2, e3], only e3's type is used and earlier types are ignored. An empty
        // array fails the Preconditions check with IllegalArgumentException before this index is
        // read.
        final String busEventType = inBusEvents[inBusEvents.length - 1].getEventType();

        // The guard skips building the String.format message when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("busEventType(%s), problemDescription(%s)", busEventType, inProblemDescription));
        }

        // ASC order updates are acknowledged from the command queue message
        if (ASC_ORDER_UPDATE_EVENTS.contains(busEventType)) {
            // A matching event type paired with a map of another ECIMESSAGETYPE throws
            // BizViolation instead of returning null.
            validateEciMessageType(inEciUpdateMessageMap, "yc_command_queue");
            return new YcCommandQueueUpdateAckGenerator(inEciUpdateMessageMap, inProblemDescription);
        }

        return null;

    }

    /**
     * Throws a BizViolation if the specified ECI update message map is not of the expected type.
     *
     * @param inEciUpdateMessageMap     The ECI update message map.
     * @param inExpectedEciMessageType  The expected ECI message type.
     *
     * @throws BizViolation if the specified ECI update message map is not of the expected type.
     */
    private static void validateEciMessageType(@NotNull final Map<String, Object> inEciUpdateMessageMap,
                                               @NotNull final String inExpectedEciMessageType) throws BizViolation {

        // A missing ECIMESSAGETYPE key yields null, which never equals the expected type. That
        // case also throws, and the message then reads "received type(null)".
        final Object actualEciMessageType = inEciUpdateMessageMap.get("ECIMESSAGETYPE");
        if (!inExpectedEciMessageType.equals(actualEciMessageType)) {
            final String errorMessage = String.format("expected ECI message of type(%s) but received type(%s)",
                    inExpectedEciMessageType, actualEciMessageType);
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, errorMessage);
        }
    }

    // LOGGER
    private static final Logger LOGGER = Logger.getLogger(YardCraneJobAcknowledgementGeneratorFactory.class);

    // ASC bus event types for eci related order update messages
    private static final Collection<String> ASC_ORDER_UPDATE_EVENTS = new HashSet<String>(Arrays.asList(
            BusEventTypeEnum.ECI_ASC_ORDER_ENTERED.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED.getName(),
            BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED.getName(),
            BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_REJECTED.getName(),
            BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_ABORTED.getName(),
            BusEventTypeEnum.ECI_ASC_ORDER_MAINTENANCE.getName()
    ));
}
