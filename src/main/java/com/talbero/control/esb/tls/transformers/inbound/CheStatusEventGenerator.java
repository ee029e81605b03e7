/*
 * Handles an inbound TLS CHE status event by resolving the ECI event helper for the adapter and
 * passing the status and timestamp to CheStatusUtil, which adds any bus events to inOutEvents.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.beans.tls.CHEStatusEvent;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class CheStatusEventGenerator extends AbstractTlsEventGenerator {

    @Override
    protected void handleTlsEvent(@NotNull final Event inEvent,
                                  @NotNull final String inAdapterId,
                                  @NotNull final Collection<IBusEvent> inOutEvents) throws BizFailure {
        // The cast requires this generator to receive only CHEStatusEvent input.
        CHEStatusEvent cheStatusEvent = (CHEStatusEvent)inEvent;
        // A null helper is reported through failOnNull with the adapter id in the message.
        EciEventHelper eciEventHelper = TlsEventGeneratorUtils.failOnNull(getEciEventHelper(inAdapterId), "no inEciEventHelper, check adapterId for %s", inAdapterId);
        CheStatusUtil.handleCheStatus(cheStatusEvent.getCHEStatus(), cheStatusEvent.getTimestamp(), eciEventHelper, inOutEvents);
    }
}
