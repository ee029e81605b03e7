package com.talbero.control.esb.mule;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;

/**
 * Enriches messages with name/value pairs.
 * To be removed. Anything you want to do this way, do it in the XML.
 */
@Deprecated
public class EciMessageMapEnricher implements MessageProcessor {

  /**
   * When constructed by Spring, the set must be passed in a Map.
   *
   * @param inSetMap A map of properties to set. Cannot be null.
   *
   * @see #process(org.mule.api.MuleEvent)
   */
  public void setSet(@NotNull Map<?, ?> inSetMap) {
    // Make it immutable.
    _setMap = Collections.unmodifiableMap(inSetMap);
  }

  /**
   * Called by Mule. Adds the set map's entries to the map payloads of the message event.
   *
   * @see org.mule.api.processor.MessageProcessor#process(org.mule.api.MuleEvent)
   */
  @Override
  public MuleEvent process(@NotNull MuleEvent inMuleEvent) throws MuleException {
    // Without a set map, every event passes through unchanged.
    if (_setMap == null) {
      LOGGER.debug("ignored; no set map");
      return inMuleEvent;
    }
    final MuleMessage muleMessage = inMuleEvent.getMessage();
    final Object messagePayload = muleMessage.getPayload();
    // A collection payload is treated as a batch. Each element is enriched on its own, and an
    // empty collection does nothing.
    if (messagePayload instanceof Collection) {
      // Handle multiple messages the same way.
      final Collection<?> payloadCollection = (Collection<?>)messagePayload;
      for (final Object messagePayloadEntry : payloadCollection) {
        // A non-map element is logged and skipped; the other elements are still enriched.
        processMessageObject(messagePayloadEntry);
      }
    } else {
      processMessageObject(messagePayload);
    }
    // Let the framework propagate the event.
    return inMuleEvent;
  }

  /*
   * Processes one object that should be a map.
   */
  private void processMessageObject(@NotNull Object inMessagePayloadEntry) {
    if (!(inMessagePayloadEntry instanceof Map)) {
      LOGGER.error(String.format("ignored non-map payload entry(%s)", inMessagePayloadEntry));
      return;
    }
    // The cast is unchecked. putAll fails only if the payload map rejects the keys or values.
    @SuppressWarnings("unchecked") final Map<Object, Object> messagePayloadEntryMap = (Map<Object, Object>)inMessagePayloadEntry;
    assert _setMap != null; // Otherwise we wouldn't be here.
    // Set-map values overwrite entries that already exist under the same keys. Because the map is
    // unmodifiable only as a view, later changes to the map passed to setSet show up here.
    messagePayloadEntryMap.putAll(_setMap);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("adding(%s) to(%s)", _setMap, messagePayloadEntryMap));
    }
  }

  private static final Logger LOGGER = Logger.getLogger(EciMessageMapEnricher.class);

  // The source of the data to be added to the ECI message map.
  private Map<?, ?> _setMap;
}
