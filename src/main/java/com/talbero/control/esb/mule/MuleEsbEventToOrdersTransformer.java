/*
 * Mule transformer that turns an event-bus IBusEvent payload into a collection of ECI message
 * maps. The concrete transformer is chosen by the event's primary entity name together with its
 * primary key field. Each matching branch creates a fresh transformer and an empty list, lets the
 * transformer append messages, and returns that list, which may stay empty. doTransform converts
 * every failure, including AssertionError, into a TransformerException.
 */
package com.talbero.control.esb.mule;

import com.talbero.argo.ArgoField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.esb.teams.transformers.EcEventToTeamsOrdersTransformer;
import com.talbero.control.esb.teams.transformers.WaEventToTeamsOrdersTransformer;
import com.talbero.control.eventbus.processors.BerthStatusToTeamsStatusTransformer;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.vessel.VesselField;
import com.sun.istack.NotNull;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class MuleEsbEventToOrdersTransformer extends AbstractTransformer {

    @Override
    protected Object doTransform(@Nullable Object inSource, @Nullable String inEncoding) throws TransformerException {
        try {
            return doTransformInternal(inSource);
        } catch (AssertionError | Exception caughtException) {
            LOGGER.error(String.format("re-throwing caught exception(%s)", caughtException.getMessage()), caughtException);
            throw new TransformerException(this, caughtException);
        }
    }

    @NotNull
    private static Collection<Map<String, Object>> doTransformInternal(@Nullable Object inSource) throws BizViolation {
        // A null payload also fails this check and is rejected, with "null" in the message.
        if (!(inSource instanceof IBusEvent)) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "incompatible message payload received: " + inSource);
        }
        IBusEvent eventBusMessage = (IBusEvent) inSource;
        LOGGER.debug("received bus event: " + eventBusMessage);
        // Both the entity name and the key field must match. A WorkAssignment event keyed by any
        // other field falls through to the unrecognized-event failure.
        if ("WorkAssignment".equals(eventBusMessage.getPrimaryEntityName()) && ArgoField.WORKASSIGNMENT_GKEY.equals(eventBusMessage.getPrimaryKeyField())) {
            WaEventToTeamsOrdersTransformer waEventToTeamsOrdersTransformer = new WaEventToTeamsOrdersTransformer();
            Collection<Map<String, Object>> eciMessages = new LinkedList<>();
            waEventToTeamsOrdersTransformer.transformEsbMessage(eventBusMessage, eciMessages);
            return eciMessages;
        } else if ("EcEvent".equals(eventBusMessage.getPrimaryEntityName()) && ArgoField.ECEVENT_GKEY.equals(eventBusMessage.getPrimaryKeyField())) {
            EcEventToTeamsOrdersTransformer ecEventToTeamsOrdersTransformer = new EcEventToTeamsOrdersTransformer();
            Collection<Map<String, Object>> eciMessages = new LinkedList<>();
            ecEventToTeamsOrdersTransformer.transformEsbMessage(eventBusMessage, eciMessages);
            return eciMessages;
        } else if (("CarrierVisit".equals(eventBusMessage.getPrimaryEntityName()) && ArgoField.CV_GKEY.equals(eventBusMessage.getPrimaryKeyField()))
            || ("VesselVisitBerthing".equals(eventBusMessage.getPrimaryEntityName()) && VesselField.BRTHG_GKEY.equals(eventBusMessage.getPrimaryKeyField()))) {
            BerthStatusToTeamsStatusTransformer berthStatusToTeamsStatusTransformer = new BerthStatusToTeamsStatusTransformer();
            List<Map<String, Object>> eciMessages = new LinkedList<>();
            berthStatusToTeamsStatusTransformer.transformEsbMessage(eventBusMessage, eciMessages);
            return eciMessages;
        }
        // Events matching none of the branches are rejected rather than yielding an empty
        // collection.
        throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "unrecognized event: " + inSource);
    }

    private static final Logger LOGGER = Logger.getLogger(MuleEsbEventToOrdersTransformer.class);

}
