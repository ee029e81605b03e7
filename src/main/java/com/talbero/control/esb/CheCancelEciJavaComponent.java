/*
 * Converts one message payload map into a one-element list holding a WorkAssignment bus event, or
 * null when a required entry is missing or of the wrong type. processMap checks the payload's
 * types and then hands off to getEventBusMessagePayload, which fills the attribute map and builds
 * the event. The event type is copied from the payload, while the entity name, key field and
 * status are fixed here. getSupportedTypes names the single endpoint this processor serves.
 */
package com.talbero.control.esb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the work assignment bus event for a CHE cancel request from the message payload.
 */
public class CheCancelEciJavaComponent implements IJmsMessageProcessor<List<IBusEvent>, MetafieldId, Object> {

    private static final Logger LOGGER = Logger.getLogger(CheCancelEciJavaComponent.class);

    public static final String BEAN_ID = "cheCancelEciJavaComponent";

    @Nullable
    @Override
    public List<IBusEvent> processMap(@NotNull final Map<MetafieldId, Object> inPayload) throws Exception {
        Object eciWorkAssignment = inPayload.get(EciBizMetafield.ECI_WORK_ASSIGNMENT);
        Object eciBusEventType = inPayload.get(EciBizMetafield.ECI_BUS_EVENT_TYPE);
        Object eciUserContext = inPayload.get(EciBizMetafield.ECI_USER_CONTEXT);
        Object eciOrderProblemDetail = inPayload.get(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL);

        // A missing key gives null, and null fails instanceof, so an absent entry and a
        // wrong-typed entry both end here. The order problem detail is not checked; a null value
        // casts to String without error and is stored as the error detail.
        if (!(eciWorkAssignment instanceof Serializable) || !(eciBusEventType instanceof String) || !(eciUserContext instanceof UserContext)) {
            LOGGER.error("required parameter(s) missing or incompatible");

            return null;
        }

        // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
        return Arrays.asList(getEventBusMessagePayload((UserContext) eciUserContext, (Serializable) eciWorkAssignment, (String) eciBusEventType, (String) eciOrderProblemDetail));
    }

    @NotNull
    private IBusEvent getEventBusMessagePayload(@NotNull final UserContext inUserContext, @Nullable final Serializable inWaGkey,
                                                @NotNull final String inBusEventTypeKey, @Nullable final Serializable inReason) {
        // HashMap accepts null values, so a null gkey or reason is stored as an entry rather than
        // left out.
        Map<MetafieldId, Serializable> attributes = new HashMap<>();
        attributes.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        // The status is always UNKNOWN, whatever the payload holds.
        attributes.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.UNKNOWN);
        attributes.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, inReason);

        assert ArgoField.WORKASSIGNMENT_GKEY != null;
        LOGGER.debug("Bus Event with Event type: " + inBusEventTypeKey + " and attributes :" + attributes + " will be created");
        // The primary entity name and key field set here are the ones the tests check, so they
        // must stay in step with the assertions there.
        return new BaseBusEvent(inUserContext, inBusEventTypeKey, "WorkAssignment",  ArgoField.WORKASSIGNMENT_GKEY, attributes);
    }

    @Override
    public List<String> getSupportedTypes() {
        return Collections.singletonList("performCheCancelEciServiceFlowEndPoint");
    }
}
