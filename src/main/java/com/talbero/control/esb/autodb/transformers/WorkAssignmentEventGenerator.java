/*
 * Builds a work assignment bus event from the gkey carried in one field of an ECI message. A
 * generator made with an event type and a field name reads that field on each generateEciEvents
 * call and adds one event without extra attributes. The protected no-argument constructor leaves
 * both fields null. Subclasses built that way pass their own type and field name to the
 * five-argument addWaEvent, because the three-argument form forwards the stored nulls. On every
 * call a new EciEventHelper is created from the message's adapter id.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkAssignmentEventGenerator extends AbstractEciEventGenerator {

  /**
   * The type and field name are fixed here and are used for every event produced by the public
   * entry point.
   */
  public WorkAssignmentEventGenerator(@NotNull BusEventTypeEnum inEventType, @NotNull String inEciMessageWaFieldName) {
    _eventType = inEventType;
    _eciMessageWaFieldName = inEciMessageWaFieldName;
  }

  @Override
  public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents,
                                @NotNull EciMessageAccessor inEciMessageAccessor) {
    addWaEvent(inOutEvents, inEciMessageAccessor, null);
  }

  protected WorkAssignmentEventGenerator() {
      this._eventType = null;
      this._eciMessageWaFieldName = null;
  }

  protected void addWaEvent(
          @NotNull Collection<IBusEvent> inOutEvents,
          @NotNull EciMessageAccessor inEciMessageAccessor,
          @Nullable Map<MetafieldId, Serializable> inAdditionalEventAttributes) {
      // The stored event type and field name are forwarded, so this form depends on the public
      // constructor having set them.
      addWaEvent(inOutEvents, inEciMessageAccessor, inAdditionalEventAttributes, _eventType, _eciMessageWaFieldName);
  }

  /**
   * The event is returned as well as added to the collection, so a caller can still inspect or
   * reuse it afterwards.
   */
  protected IBusEvent addWaEvent(
              @NotNull Collection<IBusEvent> inOutEvents,
              @NotNull EciMessageAccessor inEciMessageAccessor,
              @Nullable Map<MetafieldId, Serializable> inAdditionalEventAttributes,
              @NotNull BusEventTypeEnum inBusEventTypeEnum,
              @NotNull String inEciMessageWaFieldName) {
      String eciAdapterId =
              inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
      // A new helper is built from the adapter id on each call instead of using getEciEventHelper.
      EciEventHelper eciEventHelper = new EciEventHelper(eciAdapterId);
      // The gkey is read as a required plain Serializable, so whatever type the message holds is
      // passed through unconverted.
      Serializable waGkey = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(Serializable.class, inEciMessageWaFieldName);
      // The extra attributes may be null, which is how the public entry point calls it.
      IBusEvent workAssignmentEvent = eciEventHelper.createEciWorkAssignmentEvent(inBusEventTypeEnum, waGkey, inAdditionalEventAttributes);
      if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("generated event(%s)", workAssignmentEvent));
      }
      inOutEvents.add(workAssignmentEvent);
      return workAssignmentEvent;
  }

  private static final Logger LOGGER = Logger.getLogger(WorkAssignmentEventGenerator.class);

  private final BusEventTypeEnum _eventType;
  private final String _eciMessageWaFieldName;
}
