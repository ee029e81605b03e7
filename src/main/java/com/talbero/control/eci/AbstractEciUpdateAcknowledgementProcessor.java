/*
 * Base for sending an acknowledgement back to an external ECI system after an update message has
 * been handled. Subclasses provide the internal key, the reply message map, the delivery endpoint
 * and both versions. `process` gives up when no internal key exists yet. Otherwise it sends the
 * reply synchronously through the "esbClient" ESB bean. Only when no problem description was given
 * does it also publish an acknowledged event on the internal event bus.
 */
package com.talbero.control.eci;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractEciUpdateAcknowledgementProcessor {

    public AbstractEciUpdateAcknowledgementProcessor(@NotNull IBusEvent inBusEvent,
                                                     @NotNull Map<String, Object> inEciMessageMap,
                                                     @Nullable String inProblemDescription) {
        _busEvent = inBusEvent;
        // The stored map is a read-only view, so subclasses cannot modify it, though later changes
        // to the caller's map remain visible.
        _eciMessageMap = Collections.unmodifiableMap(inEciMessageMap);
        _problemDescription = inProblemDescription;
    }

    public void process() {
        final Serializable internalKey = getInternalKey();
        // A null key means the counterpart is not known yet, so nothing is sent and the message
        // type is only logged at debug level.
        if (internalKey == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "no ECI acknowledgement can be sent; key of counterpart not available for(%s): %s",
                        _eciMessageMap.get("ECIMESSAGETYPE"), _eciMessageMap));
            }
            return;
        }

        // The reply map and endpoint are requested only after the key check passes, so subclasses
        // may assume a key exists when building them.
        final Map<String, Object> eciUpdateAcknowledgementMessageMap = getUpdateAcknowledgementMessageMap();
        final String deliveryEndpoint = getAcknowledgementEndpoint();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "sending ECI acknowledgement via(%s): %s",
                    deliveryEndpoint, eciUpdateAcknowledgementMessageMap));
        }

        // The ESB client is looked up from the bean container on every call rather than held in a
        // field.
        final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                                              deliveryEndpoint, eciUpdateAcknowledgementMessageMap);

        // A failure reply still reaches the external endpoint, but no internal acknowledged event
        // is published for it.
        if(_problemDescription == null) {
            sendAcknowledgementMessage(_busEvent);
        }
    }

    @NotNull
    protected Map<String, Object> getEciMessageMap() {
        return _eciMessageMap;
    }

    @NotNull
    protected abstract Map<String, Object> getUpdateAcknowledgementMessageMap();

    @NotNull
    protected abstract String getAcknowledgementEndpoint();

    /**
     * Together with `getExternalVersion`, this is read only when building the internal
     * acknowledged event.
     */
    @NotNull
    protected abstract Serializable getInternalVersion();

    @NotNull
    protected abstract Serializable getExternalVersion();

    /**
     * Returns the key of the internal system representation, which is required to send the acknowledgement.
     *
     * @return <code>null</code>, if no key is available yet; a key of the internal system representation otherwise.
     */
    @Nullable
    protected abstract Serializable getInternalKey();

    // - P R I V A T E ---------------------------------------------------------------------------------------------- P -

    private void sendAcknowledgementMessage(@NotNull IBusEvent inBusEvent) {
        // Without a primary key field the event cannot identify its entity, so an error is logged
        // and nothing is published.
        final MetafieldId primaryFieldId = inBusEvent.getPrimaryKeyField();
        if(primaryFieldId == null) {
            LOGGER.error("can't send acknowledgement to ECI message since it contains a null primary field id: " + inBusEvent);
            return;
        }
        
        // The event carries exactly four attributes: the original primary key value, the original
        // event type, and both versions.
        final Map<MetafieldId, Serializable> eventAttributes = new HashMap<>();
        eventAttributes.put(primaryFieldId, (Serializable) inBusEvent.getFieldValue(primaryFieldId));
        eventAttributes.put(EciBizMetafield.ECI_BUS_EVENT_TYPE, inBusEvent.getEventType());
        eventAttributes.put(EciBizMetafield.ECI_EXTERNAL_VERSION, getExternalVersion());
        eventAttributes.put(EciBizMetafield.ECI_INTERNAL_VERSION, getInternalVersion());

        // The new event keeps the original user context and primary entity but uses the
        // ECI_ECSUPDATE_ACKNOWLEDGED type.
        final IBusEvent busEvent = new BaseBusEvent(inBusEvent.getUserContext(), BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName(),
                inBusEvent.getPrimaryEntityName(), primaryFieldId, eventAttributes);

        IEventBusClient eventBusClient = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");

        // The handler only logs the collected messages by level, from SEVERE to INFO, and never
        // rethrows. Publishing problems therefore do not reach the caller of `process`.
        eventBusClient.publish(busEvent, null, new IEventBusResponseHandler() {
            @Override
            public void handle(final @NotNull IBusEvent inEvent, @Nullable Map inProperties,
                               @NotNull IEventBusBaseResponseHandler.ResponseState inResponseState,
                               @NotNull MessageCollector inMessageCollector) {

                if (inMessageCollector.containsMessageLevel(MessageLevel.SEVERE)) {
                    LOGGER.error("SEVERE: " + inMessageCollector.getMessages(MessageLevel.SEVERE));
                }
                if (inMessageCollector.containsMessageLevel(MessageLevel.WARNING)) {
                    LOGGER.warn("WARNING: " + inMessageCollector.getMessages(MessageLevel.WARNING));
                }
                if (inMessageCollector.containsMessageLevel(MessageLevel.INFO)) {
                    LOGGER.info("INFO: " + inMessageCollector.getMessages(MessageLevel.INFO));
                }
            }
        });
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractEciUpdateAcknowledgementProcessor.class);

    @NotNull
    private final Map<String, Object> _eciMessageMap;

    /**
     * Protected so subclasses can read the triggering event when building the acknowledgement.
     */
    protected final IBusEvent _busEvent;

    /**
     * When null, the update counts as successful and triggers the internal acknowledged event.
     */
    protected final String _problemDescription;

}
