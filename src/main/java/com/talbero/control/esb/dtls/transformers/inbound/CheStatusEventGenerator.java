package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.control.beans.dtls.CHEStatusEvent;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.tls.transformers.inbound.TlsEventGeneratorUtils;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Event-generator for the DTLS CHE status event; hands the reported CHE status over to {@link CheStatusUtil}.
 */
public class CheStatusEventGenerator extends AbstractDtlsEventGenerator {

  /**
   * For the given event (translated into N4 via ECI-N4 transformer of the corresponding event of the inEciMessageAccessor) - invoke business logic
   * and amend the given 'inOutEvents' accordingly.
   *
   * @param inEvent        corresponding ECI message
   * @param inAdapterId    ECI-adapter attach to the given TLS (cranes)
   * @param inOutEvents
   */
  @Override
  protected void handleTlsEvent(@NotNull Event inEvent, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents) {
    // This generator must only be given CHE status events. Any other Event subtype fails this cast
    // with a ClassCastException.
    final CHEStatusEvent cheStatusEvent = (CHEStatusEvent) inEvent;

    // The helper is resolved again by adapter id because CheStatusUtil needs it alongside the
    // status and the timestamp.
    final EciEventHelper eciEventHelper = TlsEventGeneratorUtils.failOnNull(getEciEventHelper(inAdapterId), "no inEciEventHelper, check adapterId for %s", inAdapterId);
    CheStatusUtil.handleCheStatus(cheStatusEvent.getCHEStatus(), cheStatusEvent.getTimestamp(), eciEventHelper, inOutEvents);
  }
}
