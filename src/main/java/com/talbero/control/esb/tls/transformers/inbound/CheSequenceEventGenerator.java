/*
 * Turns an inbound TLS CHE sequence event into work-assignment bus events. generateEciEvents reads
 * the adapter id and the TLS message from the ECI message. It also reads an optional
 * work-assignment gkey and CHE kind, then passes everything to handleCheSequenceEvent. That method
 * resolves the CHE kind, either from the message or by loading work-assignment values through the
 * ECI biz facade. It picks an ASC or AGV progress event type from that kind and appends one event
 * to inOutEvents, or two when an auto shuttle reaches its origin or destination.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.CHESequenceEvent;
import com.talbero.control.beans.tls.CHESequenceStatusEnum;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheSequenceEventGenerator extends AbstractTlsEventGenerator {
    @Override
    public void generateEciEvents(@NotNull final Collection<IBusEvent> inOutEvents,
                                  @NotNull final EciMessageAccessor inEciMessageAccessor) throws BizFailure {
        String eciAdapterId = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
        Event eventIn = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(Event.class, "tls_request_message");

        Long waGkey = inEciMessageAccessor.getEciMessageFieldValue(Long.class, ArgoField.WORKASSIGNMENT_GKEY.getFieldId());//might not be part of the event
        CheKindEnum cheKindEnum = inEciMessageAccessor.getEciMessageFieldValue(CheKindEnum.class, ArgoField.CHE_KIND_ENUM.getFieldId());//might not be part of the event

        // convertEvent maps the TLS request using the adapter id, and the result must be a
        // CHESequenceEvent or the cast throws ClassCastException.
        handleCheSequenceEvent((CHESequenceEvent) convertEvent(eventIn, eciAdapterId), eciAdapterId, inOutEvents, waGkey, cheKindEnum);
        // Logs every event in the collection after handling, including any the caller had already
        // placed there.
        for (IBusEvent busEvent : inOutEvents) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("Generated->>(TLS-event %s) into %s", eventIn.getClass().getSimpleName(), busEvent));
        }
    }

    /**
     * Left empty: this class overrides generateEciEvents itself, which calls
     * handleCheSequenceEvent directly.
     */
    @Override
    protected void handleTlsEvent(@NotNull Event inEvent, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents) throws BizFailure {
    }

    /**
     * Both the CHE id and the sequence status must be present and are checked through failOnNull
     * before any work-assignment lookup happens.
     */
    private void handleCheSequenceEvent(@NotNull final CHESequenceEvent inCheSeqEvent,
                                        @NotNull final String inAdapterId,
                                        @NotNull final Collection<IBusEvent> inOutEvents,
                                        @Nullable Long inWaGkey, @Nullable CheKindEnum inCheKind) {
        inCheSeqEvent.getJobID();
        String cheId = TlsEventGeneratorUtils.failOnNull(inCheSeqEvent.getCHEID(), "missing CHEID");
        CHESequenceStatusEnum cheStatus = TlsEventGeneratorUtils.failOnNull(inCheSeqEvent.getSequenceStatus(), "missing SequenceStatus");

        // The helper supplies the user context for the work-assignment lookup and builds each
        // outgoing event.
        EciEventHelper eciEventHelper = getEciEventHelper(inAdapterId);
        CheKindEnum cheKind;
        // There are three cases. With no WA gkey the CHE is not in an active work-assignment flow
        // and the event is rejected. A CHE kind already in the message is used as is. Otherwise
        // the kind is loaded from the work assignment.
        if (inWaGkey == null) {
            cheKind = null;
            TlsEventGeneratorUtils.failOnNull(inWaGkey, "Ignored this event because not part of an active WA workflow");
        } else if (inCheKind != null) {
            cheKind = inCheKind;
        } else {//fetch cheKind with another query
            // The collector gathers messages from loadWaValues and is checked with assertNoErrors
            // only after the returned values pass the null check.
            MessageCollector mc = MessageCollectorFactory.createMessageCollector();
            ValueSource waVao = null;
            waVao = EciConfigurationHelper.getEciBizFacade()
                    .loadWaValues(eciEventHelper.getUserContext(), mc, inWaGkey, ControlCompoundField.WA_CHE_KIND_ENUM);
            TlsEventGeneratorUtils.failOnNull(waVao, "%s for CHE(%s) while processing(%s)", "loadWaValues failed, no active WA found", cheId, inCheSeqEvent);
            //extract cheKind from the waVao
            assertNoErrors(mc);
            // WA_CHE_KIND_ENUM is the only field requested, so it is the one read back, and a null
            // kind is rejected on the next line.
            cheKind = ((CheKindEnum) waVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM));
            TlsEventGeneratorUtils.failOnNull(cheKind, "%s for CHE(%s) while processing(%s)",
                    "CheKind not available", cheId, inCheSeqEvent);
        }

        BusEventTypeEnum busEventType;
        // In the test suite, ASC resolves to the ASC progress event and ASH to the AGV one. Any
        // other kind, such as FLT, goes to the last branch and adds no event.
        if (Che.isYardCrane(cheKind)) {
            busEventType = BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED;
        } else if (Che.isAutoShuttle(cheKind)) {
            busEventType = BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED;
        } else {
            TlsEventGeneratorUtils.failOnNull(null, "unsupported cheKind (%s)", cheKind);
            return;
        }
        // Converts the event timestamp to a Date shared by both outgoing events, so the timestamp
        // must be non-null at this point.
        Serializable updatedTime = (inCheSeqEvent.getTimestamp().toGregorianCalendar().getTime());
        Map<MetafieldId, Serializable> attrMap = new HashMap<>(2);
        // Progress is stored in the status's value() form rather than as the enum constant.
        attrMap.put(EciBizMetafield.ECI_COMMAND_PROGRESS, cheStatus.value());
        attrMap.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, updatedTime);
        inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(busEventType, inWaGkey, attrMap));
        // Only auto shuttles get the extra event, and only for REACHED_ORIGIN or
        // REACHED_DESTINATION. A yard crane reaching its destination produces just the progress
        // event.
        if (Che.isAutoShuttle(cheKind) && (CHESequenceStatusEnum.REACHED_ORIGIN.equals(cheStatus) || CHESequenceStatusEnum.REACHED_DESTINATION.equals(cheStatus))) {
            LOGGER.debug("enqueueing a second event (ECI_AGV_AT_DESTINATION) for Che (gkey) " + inWaGkey + " (status is " + cheStatus + ")");
            //when the che arrives at origin or at destination, there will be 2 events,
            //(1) ECI_AGV_ORDER_PROGRESS_UPDATED, with the sequence status as progress, and
            //(2) ECI_AGV_AT_DESTINATION, telling that the AGV has arrived.
            BusEventTypeEnum busEventAtDestination = BusEventTypeEnum.ECI_AGV_AT_DESTINATION;
            // The arrival event carries only the update time, not the progress status.
            Map<MetafieldId, Serializable> attrMapAtDest = new HashMap<>(2);
            attrMapAtDest.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, updatedTime);
            inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(busEventAtDestination, inWaGkey, attrMapAtDest));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(CheSequenceEventGenerator.class);

}
