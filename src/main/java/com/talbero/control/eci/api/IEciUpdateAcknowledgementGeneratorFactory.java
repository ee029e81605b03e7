package com.talbero.control.eci.api;

import com.talbero.control.eci.IEciUpdateAcknowledgementGenerator;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the acknowledgement generator of an ECI update message.
 */
public interface IEciUpdateAcknowledgementGeneratorFactory {

  /**
   * @param inEciUpdateMessageMap the ECI update message
   * @param inBusEvents           the events generated from it
   * @param inProblemDescription  the problem met processing it; or null
   * @return the generator of the acknowledgement; or null if none is needed
   */
  @Nullable
  IEciUpdateAcknowledgementGenerator getEciUpdateAcknowledgementGenerator(@NotNull Map<String, Object> inEciUpdateMessageMap,
                                                                          @NotNull IBusEvent[] inBusEvents,
                                                                          @Nullable String inProblemDescription) throws BizViolation;
}
