package com.talbero.control.eci.api;

import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Generates the event bus messages that an ECI message calls for.
 */
public interface IEciEventGenerator {

  /**
   * Adds the events generated for the given ECI message to the given collection.
   */
  void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure;
}
