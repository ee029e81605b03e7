/*
 * Splits a Mule message whose payload is a TelemetryDataEvent into one message per CHE telemetry
 * record. Each new message carries a new event with the original timestamp and just that record.
 * Any other payload comes back as a one-element list holding the original message.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.beans.tls.telemetry.CHETelemetryData;
import com.talbero.control.beans.tls.telemetry.TelemetryDataEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.routing.AbstractSplitter;

/**
 * Splits a TelemetryDataEvent into one message per CHE telemetry record; other payloads pass through unchanged.
 */
public class JmsGroupIdSplitter extends AbstractSplitter {

    private static final Logger LOGGER = Logger.getLogger(JmsGroupIdSplitter.class);

    @SuppressWarnings("unchecked")
    @Override
    protected List<MuleMessage> splitMessage(MuleEvent inEvent) throws MuleException {
        List<MuleMessage> list;
        // A telemetry event with no records yields an empty list.
        if (inEvent.getMessage().getPayload() instanceof TelemetryDataEvent) {
            TelemetryDataEvent oldEvent = (TelemetryDataEvent) inEvent.getMessage().getPayload();
            list = new ArrayList(oldEvent.getCHETelemetryData().size());
            for (CHETelemetryData data : oldEvent.getCHETelemetryData()) {
                try {
                    TelemetryDataEvent newEvent = new TelemetryDataEvent();
                    newEvent.setTimestamp(oldEvent.getTimestamp());
                    newEvent.getCHETelemetryData().add(data);
                    // Each part is created from the incoming message and then given its own
                    // single-record payload.
                    MuleMessage msg = inEvent.getMessage().createInboundMessage();
                    msg.setPayload(newEvent);
                    list.add(msg);
                } catch (Exception e) {
                    // A record that fails is logged and skipped, so the list can hold fewer
                    // messages than there were records.
                    LOGGER.error("Error found while splitting TelemetryDataEvent, reason: " + e);
                }
            }
        } else {
            list = new ArrayList(1);
            list.add(inEvent.getMessage());
        }
        return list;
    }

}
