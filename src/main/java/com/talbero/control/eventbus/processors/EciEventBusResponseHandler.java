/*
 * Acknowledges an ECI update once the bus events derived from it have been published. Each publish
 * response reaches handle, which combines the response state and the message collector into a
 * success flag and an optional problem description. It records per-event success in a shared
 * receipt map. When every event of the group has succeeded, or as soon as any one fails, it
 * completes the shared future and asks the factory for an acknowledgement generator. The
 * generator's message goes out over the ESB or the ECI service, and a successful outcome with no
 * problem description also publishes an ECS-update-acknowledged event on the event bus.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.IEciUpdateAcknowledgementGenerator;
import com.talbero.control.eci.api.IEciUpdateAcknowledgementGeneratorFactory;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.util.EciClientUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.internationalization.TranslationUtils;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EciEventBusResponseHandler implements IEventBusResponseHandler {
    /**
     * Seeds the receipt map with FALSE for each event id, so a group of three events needs three
     * successful responses before it is acknowledged; events that share an id collapse into one
     * entry.
     */
    public EciEventBusResponseHandler(@NotNull final IESBClient inEsbClient,
                               @NotNull final IEventBusClient inEventBusClient,
                               @NotNull final IEciUpdateAcknowledgementGeneratorFactory inEciUpdateAcknowledgementGeneratorFactory,
                               @Nullable final Map<String, Object> inEciUpdateMessageMap,
                               @NotNull final Collection<IBusEvent> inEciEventGroup,
                               @NotNull final SimpleFuture<Boolean> inProcessingSuccess) {
        _esbClient = inEsbClient;
        _eventBusClient = inEventBusClient;
        _eciUpdateAcknowledgementGeneratorFactory = inEciUpdateAcknowledgementGeneratorFactory;

        // This array is the group handed to the factory; it is fixed when the handler is built.
        _eciEventGroup = inEciEventGroup.toArray(new IBusEvent[inEciEventGroup.size()]);
        // A null map means there is no ECI message to acknowledge, and handle then stops after
        // updating the future.
        _eciUpdateMessageMap = inEciUpdateMessageMap == null ? null :
                Collections.unmodifiableMap(inEciUpdateMessageMap); // enforce immutability
        _eciEventGroupSuccessReceipt = new ConcurrentHashMap<String, Boolean>(inEciEventGroup.size());
        for (final IBusEvent busEvent : inEciEventGroup) {
            _eciEventGroupSuccessReceipt.put(busEvent.getEventId(), Boolean.FALSE);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("created; inEciUpdateMessageMap = " + inEciUpdateMessageMap +
                    ", inEciEventGroup = " + inEciEventGroup);
        }
        _processSuccess = inProcessingSuccess;
    }

    /**
     * Called once per publish response. A failed response completes the future with FALSE and goes
     * straight on to acknowledgement with its problem description, without waiting for the rest of
     * the group. A successful response only proceeds when it is the last outstanding event of the
     * group.
     */
    @Override
    public void handle(@NotNull final IBusEvent inEvent,
                       @Nullable final Map inProperties,
                       @NotNull final IEventBusBaseResponseHandler.ResponseState inResponseState,
                       @NotNull final MessageCollector inOutMessageCollector) {
        String problemDescription;
        final String eventType = inEvent.getEventType();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("received response to publish of inEvent=%s(%s), inResponseState=%s",
                    eventType,
                    inEvent.getEventId(),
                    inResponseState.toString()));
        }
        final boolean responseSuccess =
                IEventBusBaseResponseHandler.ResponseState.SUCCESS == inResponseState;
        final boolean collectorSuccess = !inOutMessageCollector.hasError();
        // A disagreement is only logged; both sources must report success for the event to count
        // as published.
        if (responseSuccess != collectorSuccess) {
            LOGGER.error(responseSuccess ?
                    "success from publish yet have errors in message collector" :
                    "failure from publish yet no errors in message collector");
        }
        final boolean overallSuccess = responseSuccess && collectorSuccess;
        if (!overallSuccess) {
            if (inOutMessageCollector.hasError()) {
                // The translated messages are joined by List.toString, for example "[first,
                // second]".
                problemDescription = getProblemDescription(inEvent.getUserContext(), inOutMessageCollector).toString();
            } else { // no errors to translate, so use the collector's string representation
                problemDescription = inOutMessageCollector.toString();
            }
        } else {
            // A successful publish can still carry a not-acknowledged reason, such as a delay
            // advisory. That reason makes the acknowledgement a negative one and suppresses the
            // event-bus acknowledgement further down.
            problemDescription = (String)inEvent.getFieldValue(EciBizMetafield.ECI_NOT_ACKNOWLEDGED_REASON);
        }
        if (problemDescription != null) {
            LOGGER.info(String.format("problemDescription(%s)", problemDescription));
        }

        if (!overallSuccess) {
            _processSuccess.setValue(Boolean.FALSE);
        } else { // record that the event published successfully
            // Putting TRUE again for an id already received does not raise the count, so a
            // repeated response cannot complete the group early.
            _eciEventGroupSuccessReceipt.put(inEvent.getEventId(), Boolean.TRUE);
            int receivedCount = 0;
            for (final Boolean received : _eciEventGroupSuccessReceipt.values()) {
                if (received) {
                    receivedCount++;
                }
            }
            // Example: with 3 events and 2 received, handle returns here without touching the
            // future; the third success gives 3 == 3 and falls through.
            if (receivedCount != _eciEventGroupSuccessReceipt.size()) {
                if (LOGGER.isDebugEnabled()){
                    LOGGER.debug(String.format("returning without acknowledging; outstanding ECI events found [total=%d, received=%d, events IDs=[%s]]",
                            _eciEventGroupSuccessReceipt.size(),
                            receivedCount,
                            _eciEventGroupSuccessReceipt.keySet()));
                }
                return;
            }
            _processSuccess.setValue(Boolean.TRUE);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("received all events; no outstanding ECI events found [total=%d, received=%d]",
                        _eciEventGroupSuccessReceipt.size(),
                        receivedCount));
            }
        }
        if (_eciUpdateMessageMap == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("returning without acknowledging; no associated ECI message found");
            }
            return;
        }
        final IEciUpdateAcknowledgementGenerator eciUpdateAcknowledgementGenerator;
        try {
            // A null problem description asks for a positive acknowledgement.
            eciUpdateAcknowledgementGenerator = _eciUpdateAcknowledgementGeneratorFactory
                    .getEciUpdateAcknowledgementGenerator(
                            _eciUpdateMessageMap, _eciEventGroup,
                            problemDescription); // null is for success
        } catch (final BizViolation bizViolation) {
            LOGGER.error(String.format("exception encountered while retrieving acknowledgment processor for ECI update message(%s)", inEvent),
                    bizViolation);
            // The failure reaches the caller through the collector instead of being thrown.
            inOutMessageCollector.registerExceptions(bizViolation);
            return;
        }
        // With no generator there is no ESB message to send. A positive outcome is still announced
        // on the event bus, using the generator whose versions are both 0.
        if (eciUpdateAcknowledgementGenerator == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("no acknowledgement generator found for ECI message(%s); returning without acknowledging",
                        inEvent));
            }
            if (problemDescription == null) { // publish it only in success case
                // no generator found, so publish the event bus acknowledgement with the null generator
                sendEventBusAcknowledgement(NULL_ACK_GENERATOR, inEvent);
            }
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("ECI update to be acknowledged: " + _eciUpdateMessageMap);
        }
        // The scope defaults to the one derived from the event's user context; an "eciScope" entry
        // in the update message overrides it.
        String scope = EciClientUtils.getScope(inEvent.getUserContext());
        if (_eciUpdateMessageMap.containsKey("eciScope")) {
            scope = (String)_eciUpdateMessageMap.get("eciScope");
        }
        // The ESB acknowledgement goes out for both outcomes, while the event-bus event follows
        // only on success.
        sendEsbAcknowledgement(scope, eciUpdateAcknowledgementGenerator);
        if (problemDescription == null) { // publish it only in success case
            sendEventBusAcknowledgement(eciUpdateAcknowledgementGenerator, inEvent);
        }
    }

    /**
     * Translates every message the collector returns with the translator of the given user
     * context, producing one string per message in collector order.
     */
    @NotNull
    private static List<String> getProblemDescription(@NotNull final UserContext inUserContext,
                                                    @NotNull final MessageCollector inMessageCollector) {
        final MessageTranslator messageTranslator = TranslationUtils.getTranslationContext(inUserContext)
                .getMessageTranslator();
        final Collection<UserMessage> severeMessages = inMessageCollector.getMessages();
        final List<String> messageStrings = new ArrayList<String>(severeMessages.size());
        for (final UserMessage userMessage : severeMessages) {
            messageStrings.add(messageTranslator.getMessage(userMessage.getMessageKey(), userMessage.getParms()));
        }
        return messageStrings;
    }

    /**
     * Publishes an ECS-update-acknowledged event that repeats the source event's primary key value
     * and event type, together with the generator's external and internal versions. Its publish
     * response is only logged, so a failure here affects neither the future nor an acknowledgement
     * already sent.
     */
    private void sendEventBusAcknowledgement(@NotNull final IEciUpdateAcknowledgementGenerator inEciUpdateAcknowledgementGenerator,
                                             @NotNull final IBusEvent inBusEvent) {
        final MetafieldId primaryFieldId = inBusEvent.getPrimaryKeyField();
        // Without a primary key field the new event could not name its entity, so nothing is
        // published.
        if (primaryFieldId == null) {
            LOGGER.error("can't send acknowledgement to ECI message since it contains a null primary field id: " +
                    inBusEvent);
            return;
        }
        final Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>(4);
        eventAttributes.put(primaryFieldId, (Serializable)inBusEvent.getFieldValue(primaryFieldId));
        eventAttributes.put(EciBizMetafield.ECI_BUS_EVENT_TYPE, inBusEvent.getEventType());
        eventAttributes.put(EciBizMetafield.ECI_EXTERNAL_VERSION, inEciUpdateAcknowledgementGenerator.getExternalVersion());
        eventAttributes.put(EciBizMetafield.ECI_INTERNAL_VERSION, inEciUpdateAcknowledgementGenerator.getInternalVersion());
        final IBusEvent busEvent = new BaseBusEvent(inBusEvent.getUserContext(),
                BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName(),
                inBusEvent.getPrimaryEntityName(),
                primaryFieldId,
                eventAttributes);
        final IEventBusResponseHandler eventBusResponseHandler =
                new LoggingEventBusResponseHandler(LOGGER);
        _eventBusClient.publish(busEvent,
                null, // no properties map
                eventBusResponseHandler);
    }

    /**
     * Sends the generator's acknowledgement message. When the client properties enable the ECI
     * service, the generator delivers the message itself with the scope. Otherwise the message
     * goes as a synchronous ESB notification on the CONTROL configuration to the generator's
     * endpoint, and the scope is not used.
     */
    public void sendEsbAcknowledgement(@NotNull final String inScope,
                                       @NotNull final IEciUpdateAcknowledgementGenerator inEciUpdateAcknowledgementGenerator) {
        final Map<String, Object> eciUpdateAcknowledgementMessageMap =
                inEciUpdateAcknowledgementGenerator.getUpdateAcknowledgementMessageMap();
        final String deliveryEndpoint = inEciUpdateAcknowledgementGenerator.getAcknowledgementEndpoint();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("sending ECI acknowledgement via(%s): %s", deliveryEndpoint, eciUpdateAcknowledgementMessageMap));
        }
        // The bean is looked up on each call, so the enabled flag is read at send time.
        final IEciClientPropertyReader propertyReader = (IEciClientPropertyReader)PortalApplicationContext.getBean("eciClientPropertyReader");
        if (propertyReader.isEciServiceEnabled()) {
            inEciUpdateAcknowledgementGenerator.sendAcknowledgement(inScope, eciUpdateAcknowledgementMessageMap);
        } else {
            _esbClient.sendSynchronousNotification(
                    EsbConfigurationTypeEnum.CONTROL,
                    deliveryEndpoint,
                    eciUpdateAcknowledgementMessageMap);
        }
    }

    /**
     * Generator used when the factory returns none; it carries no message and sends nothing, so
     * only its 0L versions reach the event-bus acknowledgement.
     */
    private static class NullAcknowledgementGenerator implements IEciUpdateAcknowledgementGenerator {
        /**
         * Gets an empty map as the acknowledgement to an ECI event.
         *
         * @return an empty map
         */
        @Override
        @NotNull
        public Map<String, Object> getUpdateAcknowledgementMessageMap() {
            return new HashMap<String, Object>(0);
        }

        /**
         * Sends nothing; handle passes this generator only to sendEventBusAcknowledgement, never
         * to sendEsbAcknowledgement.
         */
        @Override
        public void sendAcknowledgement(@NotNull String inScope,
                                        @NotNull Map<String, Object> inMessageMap) {
            // does nothing
        }

        /**
         * Returns the endpoint for the acknowledgement.
         * @return Returns the endpoint for the acknowledgement
         */
        @Override
        @NotNull
        public String getAcknowledgementEndpoint() {
            return "";
        }

        /**
         * Returns version associated with acknowledgement's internal value.
         * @return Returns version associated with acknowledgement's internal value
         */
        @Override
        @Nullable
        public Serializable getInternalVersion() {
            return 0L;
        }

        /**
         * Returns version associated with acknowledgement's external value.
         * @return Returns version associated with acknowledgement's external value
         */
        @Override
        @Nullable
        public Serializable getExternalVersion() {
            return 0L;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(EciEventBusResponseHandler.class);
    /**
     * A single stateless instance shared by every handler.
     */
    private static final IEciUpdateAcknowledgementGenerator NULL_ACK_GENERATOR =
            new NullAcknowledgementGenerator();

    private static final long serialVersionUID = -8363474171463411504L;
    @Nullable
    private final Map<String, Object> _eciUpdateMessageMap;
    /**
     * Maps each event id to whether that event's publish succeeded; the group is complete when
     * every value is TRUE.
     */
    @NotNull
    private final Map<String, Boolean> _eciEventGroupSuccessReceipt;
    /**
     * Marked transient, so these collaborators are excluded if the handler is serialized.
     */
    @NotNull
    private final transient IEventBusClient _eventBusClient;
    @NotNull
    private final transient IESBClient _esbClient;
    @NotNull
    private final transient IEciUpdateAcknowledgementGeneratorFactory _eciUpdateAcknowledgementGeneratorFactory;
    /**
     * Set to FALSE on any failed response and to TRUE when the whole group has succeeded.
     */
    @NotNull
    private final transient SimpleFuture<Boolean> _processSuccess;
    private final IBusEvent[] _eciEventGroup;
}
