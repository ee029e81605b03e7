/*
 * Routes a request for an acknowledgement generator to one of several delegate factories, chosen
 * by the adapter type of the ECI adapter that sent the message. The adapter ID is read from the
 * message map under "eciAdapterId" and resolved to a type through EciConfigurationHelper. That
 * type is then looked up in the delegate map fixed at construction. An unknown type or missing
 * delegate returns null after an error log, while a missing adapter ID throws
 * IllegalStateException.
 */
package com.talbero.control.eci;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciUpdateAcknowledgementGeneratorFactory;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delegate {@link IEciUpdateAcknowledgementGeneratorFactory} instances to support multi-adapter-type scenarios.
 */
public class DelegatingAcknowledgementGeneratorFactory implements IEciUpdateAcknowledgementGeneratorFactory {

  /**
   * Create an instance with the provided adapter type to {@link IEciUpdateAcknowledgementGeneratorFactory} map.
   *
   * @param inDelegateMap adapter type to {@link IEciUpdateAcknowledgementGeneratorFactory} map (kept as an
   *                      unmodifiable view)
   */
  public DelegatingAcknowledgementGeneratorFactory(@NotNull final Map<String, IEciUpdateAcknowledgementGeneratorFactory> inDelegateMap) {
    // The caller's map is wrapped, not copied, so later changes the caller makes to inDelegateMap
    // show through this view, but this class cannot change it.
    _delegateMap = Collections.unmodifiableMap(inDelegateMap);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("created(%s:%s) with(%s)", getClass().getName(), hashCode(), _delegateMap));
    }
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  @Nullable
  public IEciUpdateAcknowledgementGenerator getEciUpdateAcknowledgementGenerator(
      @NotNull final Map<String, Object> inEciUpdateMessageMap, @NotNull final IBusEvent[] inBusEvent,
      @Nullable final String inProblemDescription) throws BizViolation {
    // This check only runs with assertions enabled; with them off, an empty array fails on the
    // next line with ArrayIndexOutOfBoundsException. Only the first event's type is read, and it
    // is used just for logging.
    assert inBusEvent.length > 0 : "the bus event array is empty";
    final String busEventType = inBusEvent[0].getEventType();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("inEciUpdateMessageMap(%s), busEventType(%s), problemDescription(%s)",
          inEciUpdateMessageMap, busEventType, inProblemDescription));
    }

    // A value under "eciAdapterId" that is not a String throws ClassCastException here instead of
    // reaching the error branch below.
    @SuppressWarnings("CastToConcreteClass") final String candidateEciAdapterId = (String)inEciUpdateMessageMap.get("eciAdapterId");

    if (candidateEciAdapterId != null) {
      final String eciAdapterId = candidateEciAdapterId;
      final String eciAdapterType = EciConfigurationHelper.getEciAdapterTypeForId(eciAdapterId);

      // An ID the configuration does not know yields null, not an exception, unlike a missing ID.
      if (eciAdapterType == null) {
        LOGGER.error(String.format("no adapter type found for eciAdapterId(%s)", eciAdapterId));
        return null;
      }

      // Delegates are keyed by adapter type, not adapter ID, so all adapters of one type share the
      // same delegate.
      final IEciUpdateAcknowledgementGeneratorFactory updateAckGeneratorFactory = _delegateMap.get(eciAdapterType);

      if (updateAckGeneratorFactory == null) {
        LOGGER.error(String.format("no delegate found for eciAdapterId(%s)", eciAdapterId));

        //noinspection ReturnOfNull
        return null;
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("delegating to(%s)", updateAckGeneratorFactory));
      }

      // delegate
      return updateAckGeneratorFactory.getEciUpdateAcknowledgementGenerator(
          inEciUpdateMessageMap, inBusEvent, inProblemDescription);
    }
    else {
      // Only a message with no adapter ID is treated as a hard error; the caller gets an
      // IllegalStateException that carries the whole map.
      final String message = String.format("expected ECI adapter ID not found in ECI message map(%s)",
          inEciUpdateMessageMap);

      LOGGER.error(message);

      //noinspection ProhibitedExceptionThrown
      throw new IllegalStateException(message);
    }
  }

  private static final Category LOGGER = Logger.getLogger(DelegatingAcknowledgementGeneratorFactory.class);
  private final Map<String, IEciUpdateAcknowledgementGeneratorFactory> _delegateMap;
}
